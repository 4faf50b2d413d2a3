/*
 * Shows a registration form as a dialog, fills its choice lists from a remote field-list service,
 * and posts the form to a configured register URL. onCreateDialog inflates the layout, attaches
 * input masks, wires the buttons and starts background loads for the country, education and
 * profession lists. Picking a country whose name contains "brasil" reveals the CPF, state and city
 * rows and loads states, and picking a state loads cities. wsRegister reads the visible fields,
 * sends them through Volley and shows the server reply in an alert. loginASync is a separate
 * background task that checks credentials against a login web service and passes the result to the
 * hosting activity.
 */
package com.maven.mavenflip;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.maven.mavenflip.adapter.SpinAdapter;
import com.maven.mavenflip.model.Field;
import com.maven.mavenflip.parser.FieldXmlParser;
import com.maven.mavenflip.util.Mask;
import com.maven.mavenflip.util.MavenFlipBaseActivity;
import com.maven.mavenflip.util.StringRequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Context constructor is a non-default fragment constructor, which the lint suppression
 * allows. When the system recreates the fragment through the empty constructor, context is null,
 * and onCreateDialog fills it in.
 */
@SuppressLint("ValidFragment")
public class RegisterDialog extends DialogFragment {

    /**
     * Used for inflating the layout, building the alert dialogs and the list tasks' private file
     * I/O. It is null after the empty constructor until onCreateDialog sets it from the activity.
     */
    private Context context;
    /**
     * The application object supplies the portrait and landscape background drawables and the
     * config data source that holds the register URL.
     */
    private MavenFlipApp App;

    public RegisterDialog() {}

    @SuppressLint("ValidFragment")
    public RegisterDialog(Context ctx) {
        this.context = ctx;
        App = (MavenFlipApp)ctx.getApplicationContext();
    }

    /**
     * Found in onCreateDialog and read by wsRegister, so wsRegister only works after the dialog
     * has been created, as it is when called from the OK button.
     */
    private Spinner spinnerCountry,spinnerEducation,spinnerRegion,spinnerCity,spinnerProfession;
    private EditText txtEmail,txtName,txtPassword,txtCPF,txtDateBorn,txtPhone;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Covers recreation through the empty constructor: the hosting activity becomes the
        // context, and the app object is taken from it.
        if (context == null){
            context =getActivity();
            App = (MavenFlipApp)context.getApplicationContext();
        }
        LayoutInflater npInflater = (LayoutInflater) context.getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);
        View npView = npInflater.inflate(R.layout.fragment_register, null);

        // Picks which of the two app background drawables is shown behind the form.
        boolean landscape = false;
        if (this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE){
            landscape = true;
        }else{
            landscape = false;
        }

        // The background is replaced only above API 15; on older versions, and when the matching
        // drawable is null, the layout's own image stays.
        if (Build.VERSION.SDK_INT > 15) {
            if (!landscape) {
                if (App.background != null)
                    ((ImageView) npView.findViewById(R.id.fundo)).setImageDrawable(App.background);
            } else {
                if (App.backgroundLand != null)
                    ((ImageView) npView.findViewById(R.id.fundo)).setImageDrawable(App.backgroundLand);
            }
        }

        spinnerCountry = ((Spinner) npView.findViewById(R.id.spinnerCountry));
        spinnerEducation = ((Spinner) npView.findViewById(R.id.spinnerEducation));
        spinnerRegion = ((Spinner) npView.findViewById(R.id.spinnerRegion));
        spinnerCity = ((Spinner) npView.findViewById(R.id.spinnerCity));
        spinnerProfession = ((Spinner) npView.findViewById(R.id.spinnerProfession));
        txtName = ((EditText) npView.findViewById(R.id.editName));
        txtEmail = ((EditText) npView.findViewById(R.id.editEmail));
        txtPassword = ((EditText) npView.findViewById(R.id.editPassword));
        txtCPF = ((EditText) npView.findViewById(R.id.editCpf));
        txtDateBorn = ((EditText) npView.findViewById(R.id.editDateBorn));
        txtPhone = ((EditText) npView.findViewById(R.id.editPhone));

        // Mask gets two patterns for the CPF field, one shaped ###.###.###-## and one
        // ##.###.###/####-##. The phone and date fields get a single pattern and an empty second
        // one, and wsRegister's phone split relies on the phone pattern.
        txtCPF.addTextChangedListener(Mask.insert("###.###.###-##","##.###.###/####-##",txtCPF));
        txtPhone.addTextChangedListener(Mask.insert("(##)####-#####", "", txtPhone));
        txtDateBorn.addTextChangedListener(Mask.insert("##/##/####","",txtDateBorn));

        ((Button) npView.findViewById(R.id.btOk)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wsRegister();
                    }
                }
        );
        ((Button) npView.findViewById(R.id.btCancel)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                }
        );

        // The three top-level lists load in parallel with parent id 0, so their URLs carry no
        // param and their cached files are named field-<type>-0.xml.
        new loadingComboOptions(context,"PAISES",0,spinnerCountry, R.string.country).execute();
        new loadingComboOptions(context,"ESCOLARIDADES",0,spinnerEducation, R.string.education).execute();
        new loadingComboOptions(context,"PROFISSOES",0,spinnerProfession, R.string.profession).execute();

        // Fires for the first automatic selection, for user picks, and again when the country
        // task's onPostExecute preselects a country by locale. Each match on "brasil" starts a
        // fresh state load.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Field field = (Field)adapterView.getAdapter().getItem(i);
                if (field.getName().toLowerCase().contains("brasil")) {
                    ((LinearLayout) txtCPF.getParent()).setVisibility(View.VISIBLE);
                    ((LinearLayout)spinnerCity.getParent()).setVisibility(View.VISIBLE);
                    ((LinearLayout)spinnerRegion.getParent()).setVisibility(View.VISIBLE);
                    // The adapter's row id for the chosen country, cast to int, becomes the parent
                    // id. Only an id above 0 adds the param filter to the state request.
                    new loadingComboOptions(context,"ESTADOS",(int)l,spinnerRegion, R.string.region).execute();
                }
                else{
                    ((LinearLayout)txtCPF.getParent()).setVisibility(View.GONE);
                    ((LinearLayout)spinnerCity.getParent()).setVisibility(View.GONE);
                    ((LinearLayout)spinnerRegion.getParent()).setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Every state selection, including the automatic one after a new adapter is set, starts a
        // city load filtered by that state's row id.
        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                new loadingComboOptions(context,"CIDADES",(int)l,spinnerCity, R.string.city).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The dialog has no title or dialog buttons of its own; OK and Cancel are views inside the
        // inflated layout.
        return
            new AlertDialog.Builder(getActivity())
            .setView(npView)
            .create();
    }

    /**
     * Builds the form-encoded POST parameters from the current views and sends them once. Nothing
     * is validated here, so empty or placeholder values are sent as they are.
     */
    public void wsRegister(){
        Map<String, String> params = new HashMap<String, String>();
        // Sends the language part of the current locale, for example "pt" for pt_BR.
        params.put("idioma", getResources().getConfiguration().locale.getLanguage());
        params.put("cd", getResources().getString(R.string.cd));
        params.put("ep", getResources().getString(R.string.ep));
        params.put("nome",this.txtName.getText().toString());
        params.put("email", this.txtEmail.getText().toString());
        params.put("senha",this.txtPassword.getText().toString());
        params.put("dataNascimento",this.txtDateBorn.getText().toString());
        // CPF, state and city are sent only while their rows are visible, which is only after a
        // country containing "brasil" was chosen.
        if(((LinearLayout) this.txtCPF.getParent()).getVisibility() == View.VISIBLE)
            params.put("cpfCnpj",this.txtCPF.getText().toString());
        // Spinner ids are the adapter's row ids. With no selection, getSelectedItemId returns
        // Spinner's invalid row id, and that number is what gets sent.
        params.put("idProfissao",String.valueOf(this.spinnerProfession.getSelectedItemId()));
        params.put("idEscolaridade",String.valueOf(this.spinnerEducation.getSelectedItemId()));
        params.put("idPais",String.valueOf(this.spinnerCountry.getSelectedItemId()));
        if(((LinearLayout) this.spinnerRegion.getParent()).getVisibility() == View.VISIBLE)
            params.put("idEstado",String.valueOf(this.spinnerRegion.getSelectedItemId()));
        if(((LinearLayout) this.spinnerCity.getParent()).getVisibility() == View.VISIBLE)
            params.put("idCidade",String.valueOf(this.spinnerCity.getSelectedItemId()));

        // Phone is masked as "(##)####-#####": area code between the parentheses, number after them;
        // a shorter or empty phone sends only what was typed
        String Phone = this.txtPhone.getText().toString();
        // With "(11)1234-56789", the area code is substring(1,3) = "11" and the number is
        // substring(4) = "1234-56789". An empty phone gives "" for both, and "(1" gives "1" and
        // "", because each index is clamped to the length.
        params.put("dddTelefone",Phone.substring(Math.min(1,Phone.length()),Math.min(3,Phone.length())));
        params.put("telefone",Phone.substring(Math.min(4,Phone.length()),Phone.length()));

        // The target URL comes from the app's read-only config under the key registerUrl.
        String url = App.getDatasourcereadonly().getConfig("registerUrl");

        // A new Volley queue is created on each submit, and the single request is added at the
        // end.
        RequestQueue queue = Volley.newRequestQueue(getActivity());
        StringRequestParams stringRequest = new StringRequestParams(Request.Method.POST,url ,params,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("RETORNO DA CRIACAO: " + response.toString());
                        // Any reply containing "OK" counts as success. The prefixes "ERRO:" and
                        // "OK-" are stripped for display, so "OK-Welcome" shows "Welcome" and
                        // marks the form to close.
                        Boolean close = response.contains("OK");
                        String str = response.replace("ERRO:","").replace("OK-","");
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.processing)
                                .setMessage(str)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Only a successful reply closes the registration dialog
                                        // when the alert is acknowledged; an error reply leaves
                                        // the form filled in for correction.
                                        if(close)
                                            dismiss();
                                    }
                                })
                                .show();
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failures show a fixed message and keep the form open.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.processing)
                        .setMessage("Erro ao enviar o cadastro. Tente de novo.")
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        queue.add(stringRequest);
    }


    /**
     * Loads one choice list: type names the list kind, id is the parent id (0 for none), and
     * rSelected is the string resource used as the leading placeholder's label. The list is
     * downloaded to a private XML file and then parsed from that file.
     */
    private class loadingComboOptions extends AsyncTask<Void, Void, ArrayList<Field>> {
        Context context;
        String type;
        int id,rSelected;
        Spinner combo;

        public loadingComboOptions(Context context,String type,int id,Spinner combo,int rSelected){
            this.context = context;
            this.type = type;
            this.id = id;
            this.combo =combo;
            this.rSelected = rSelected;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Field> doInBackground(Void... params) {
            // Stays null if parsing fails. onPostExecute's toArray then throws inside its try, so
            // the spinner keeps whatever adapter it had.
            ArrayList<Field> fields = null;
            try {
                URL url;
                // For example, type ESTADOS with id 5 requests tipo=ESTADOS&param=5, while id 0
                // requests only tipo=ESTADOS.
                if(id > 0)
                    url = new URL("http://www.fieldsource.example/app/campos.jsp?tipo="+type+"&param="+id);
                else
                    url = new URL("http://www.fieldsource.example/app/campos.jsp?tipo="+type);
                URLConnection conexion = url.openConnection();
                // Read timeout is 10 seconds and connect timeout 15 seconds; either failure jumps
                // to the catch, skipping the file write.
                conexion.setReadTimeout(10000);
                conexion.setConnectTimeout(15000);
                conexion.connect();
                InputStream input = new BufferedInputStream(conexion.getInputStream());
                conexion.getContentLength();
                // The cache name is derived from the type and id, for example
                // field-CIDADES-12.xml, and is overwritten on each successful load.
                OutputStream output = context.openFileOutput("field-"+type+"-"+id+".xml", Context.MODE_PRIVATE);

                // Copies the body in 1024-byte chunks until read returns -1. total counts the
                // bytes but is not used afterwards.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // A separate try, so parsing runs even when the download failed and reads whatever
            // file an earlier load left. With no such file, openFileInput throws and null is
            // returned.
            try {
                InputStream is = context.openFileInput("field-"+type+"-"+id+".xml");
                FieldXmlParser fieldParser = new FieldXmlParser();
                fields = fieldParser.parseXml(is);
                // The placeholder uses id -1 and carries the same label in all three language
                // names, and it is inserted at index 0 ahead of the parsed options.
                Field placeholder = new Field();
                placeholder.setName(getResources().getString(rSelected));
                placeholder.setNameEs(getResources().getString(rSelected));
                placeholder.setNameEn(getResources().getString(rSelected));
                placeholder.setId(-1);
                fields.add(0, placeholder);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return fields;
        }

        /**
         * Runs on the UI thread, where setting the adapter is allowed. Setting a new adapter also
         * triggers the spinner's selection listener.
         */
        protected void onPostExecute(ArrayList<Field> fields) {
            int pais = 0;
            try {
                if(combo != null){
                    Field[] options = fields.toArray(new Field[fields.size()]);
                    combo.setAdapter(new SpinAdapter(this.context, android.R.layout.simple_spinner_item, options));
                    // Only the country list is preselected by locale. For example, "pt_BR"
                    // contains "pt", so the index of "brasil" is chosen. pais stays 0, the
                    // placeholder, when no name matches, and its value carries into the later
                    // checks.
                    if(this.type.equalsIgnoreCase("PAISES")){
                        Locale current = getResources().getConfiguration().locale;
                        if(current.toString().toLowerCase().contains("pt")){
                            for(int i =0;i<options.length;i++)
                                if(options[i].getName().equalsIgnoreCase("brasil")) pais = i;
                            combo.setSelection(pais);
                        }
                        if(current.toString().toLowerCase().contains("es")){
                            for(int i =0;i<options.length;i++)
                                if(options[i].getName().equalsIgnoreCase("espanha")) pais = i;
                            combo.setSelection(pais);
                        }
                        if(current.toString().toLowerCase().contains("en")){
                            for(int i =0;i<options.length;i++)
                                if(options[i].getName().equalsIgnoreCase("united states")) pais = i;
                            combo.setSelection(pais);
                        }
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends a username and password to the login web service on a background thread, showing a
     * blocking progress dialog until the answer arrives.
     */
    private class loginASync extends AsyncTask<String, Void, Boolean> {
        ProgressDialog progressDialog;
        Context context;
        String user,password;
        public  loginASync(Context context,String user,String password){
            this.context = context;
            this.password = password;
            this.user = user;
        }

        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            progressDialog =  new ProgressDialog(context);
            progressDialog.setTitle(R.string.processing);
            progressDialog.setMessage(getResources().getString(R.string.pleaseWait));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String URLwebservice;
            try {
                URL url = null;
                boolean tudoOk = false;
                // The base URL comes from a string resource, with each value URL-encoded in UTF-8,
                // so "a b" becomes "a+b".
                URLwebservice = context.getResources().getString(R.string.loginWebservice)
                        +"username="+URLEncoder.encode(user, "UTF-8")
                        +"&password="+URLEncoder.encode(password, "UTF-8");
                // The install id is appended only when it is non-null and non-empty.
                if (App.mavenID != null && !App.mavenID.isEmpty()){
                    URLwebservice += "&mavenidinstall="+URLEncoder.encode(App.mavenID, "UTF-8");
                }

                url = new URL(URLwebservice);
                URLConnection conexion = url.openConnection();
                conexion.setReadTimeout(10000);
                conexion.setConnectTimeout(15000);
                conexion.connect();

                InputStream is = conexion.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));

                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    // Collects the whole body line by line, joined with newlines. A read error
                    // keeps the lines gathered so far, and the stream is closed either way.
                    while ((line = br.readLine()) != null) {
                        sb.append(line).append("\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                String res = sb.toString();
                // The answer is true when the body contains the character 1 or "true" in any case.
                // For example, "1" or "True" passes, while "0" or "false" fails.
                if (res.contains("1") || res.contains("True") || res.toLowerCase().contains("true")){
                    tudoOk = true;
                } else {
                    tudoOk = false;
                }

                return tudoOk;

            }catch(Exception e){
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            return false;
        }

        /**
         * The progress dialog is closed first. The result reaches the activity only when the
         * context is a MavenFlipBaseActivity; otherwise it is dropped.
         */
        protected void onPostExecute(Boolean result) {
            if(progressDialog != null)
                progressDialog.dismiss();

            if (context instanceof MavenFlipBaseActivity){
                ((MavenFlipBaseActivity)context).Login(result,user,password);
            }

        }
    }

}
