/*
 * Shows the language names from language_array. Tapping entry i uses entry i of locale_array, so
 * the two arrays must stay in the same order. The tag is applied through
 * MavenFlipApp.setDefaultLocale and, when the context is a MavenFlipBaseActivity, passed unchanged
 * to its saveLanguage. The context is set by the one-argument constructor, or by the hosting
 * activity after the system re-creates the dialog.
 */
package com.maven.mavenflip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.maven.mavenflip.util.MavenFlipBaseActivity;

import java.util.Locale;

public class LanguageDialog extends DialogFragment {
    private EditText textUser;
    private EditText textPassword;
    private Context context;

    public LanguageDialog() {
    }

    @SuppressLint("ValidFragment")
    public LanguageDialog(final Context ctx) {
        this.context = ctx;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Made again by the system (empty constructor): the activity it is shown on
        if (context == null)
            context = getActivity();
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.language_title).setItems(R.array.language_array,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        String[] temp = getResources().getStringArray(R.array.locale_array);
                        // For example, "pt-BR" splits into language "pt" and country "BR", while a
                        // tag with no "-" gives one part and becomes a language-only Locale.
                        String[] loc = temp[which].split("-");

                        if (loc.length > 1)
                            ((MavenFlipApp)context.getApplicationContext()).setDefaultLocale(context, new Locale(loc[0], loc[1]));
                        else
                            ((MavenFlipApp)context.getApplicationContext()).setDefaultLocale(context, new Locale(temp[which]));

                        // In CategoryActivity, for example, saveLanguage stores the tag and
                        // restarts the screen.
                        if (context instanceof MavenFlipBaseActivity)
                            ((MavenFlipBaseActivity)context).saveLanguage(temp[which]);
                    }
                });

        return builder.create();
    }
}
