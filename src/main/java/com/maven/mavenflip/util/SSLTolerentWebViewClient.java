package com.maven.mavenflip.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class SSLTolerentWebViewClient extends WebViewClient {

    private MavenFlipBaseActivity base = null;
    private ProgressBar progressBar = null;

    public SSLTolerentWebViewClient(ProgressBar progressBar, MavenFlipBaseActivity base){
        this.progressBar = progressBar;
        this.base = base;
    }

    public SSLTolerentWebViewClient(MavenFlipBaseActivity base){

        this.base = base;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // A URL starting with "facebook.com", with no scheme, is loaded again, so the title and
        // visibility steps are skipped for it.
        if(url.startsWith("facebook.com")){
            String redirectUrl = url;
            view.loadUrl(redirectUrl);
        }else {
            super.onPageFinished(view, url);
            // Empty titles are skipped, so the activity keeps its previous title.
            if (!TextUtils.isEmpty(view.getTitle())){
                base.setTitle(view.getTitle());
            }
            view.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // Let the user decide whether to continue despite the certificate error
        AlertDialog.Builder builder = new AlertDialog.Builder(this.base);
        AlertDialog alertDialog = builder.create();
        String message = "Erro de certificado SSL.";

        // Error codes other than these four keep the generic message. The question is then
        // appended to whichever text was chosen.
        switch (error.getPrimaryError()) {
            case SslError.SSL_UNTRUSTED:
                message = "Este certificado não é confiável.";
                break;
            case SslError.SSL_EXPIRED:
                message = "O certificado deste site expirou";
                break;
            case SslError.SSL_IDMISMATCH:
                message = "O certificado deste site não confere com o seu endereço.";
                break;
            case SslError.SSL_NOTYETVALID:
                message = "O certificado do site não é mais válido.";
                break;
        }
        message += " Você gostaria de continuar?";

        alertDialog.setTitle("Erro de certificado SSL");
        alertDialog.setMessage(message);
        // Only these two buttons settle the handler: "Sim" proceeds and "Não" cancels. If the
        // dialog is dismissed some other way, neither proceed nor cancel is called.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.proceed();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        alertDialog.show();
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("maven debug", "shouldOverrideUrlLoading "+url);
        if (url != null && url.startsWith("whatsapp://")) {
            view.getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } else {
            // Other URLs are loaded in this WebView, and an activity implementing
            // GenericWebInterface is told the new URL.
            view.loadUrl(url);
            if(base instanceof GenericWebInterface){
                ((GenericWebInterface)base).onChangeUrl(url);
            }
            return false;
        }
    }

}
