package com.rennozo.five;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class ImageCredits {
    /**
     * Builds a padded column holding a logo and the attribution text, and wraps it in a ScrollView
     * so long text fits small screens.
     */
    static void show(Activity activity) {
        LinearLayout content=Ui.column(activity); Ui.pad(content, 24);
        ImageView logo=new ImageView(activity); logo.setImageResource(R.drawable.tmdb_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The logo box is 96 × 70 dp with a 16 dp gap beneath, and FIT_CENTER keeps the whole
        // image visible inside it.
        LinearLayout.LayoutParams logoSpace=new LinearLayout.LayoutParams(Ui.dp(activity, 96), Ui.dp(activity, 70)); logoSpace.bottomMargin=Ui.dp(activity, 16); content.addView(logo, logoSpace);
        TextView text=Ui.text(activity, "TMDB · The Movie Database\nEste produto utiliza a API do TMDB, mas não é endossado nem certificado pelo TMDB.\n\nAs fotos podem vir do servidor, do TMDB, do Wikimedia Commons ou do provedor. Os créditos individuais estão na tela do ator.\n\nDados Wikidata: CC0. Imagens Wikimedia: licença indicada em cada foto.\nLogo TMDB: Travis Bell · CC BY-SA 4.0. Arte preservada.\nhttps://www.themoviedb.org\nhttps://commons.wikimedia.org/wiki/File:Tmdb.new.logo.svg", 15, Color.WHITE);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the text spans the width and grows with
        // its lines.
        content.addView(text, new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll=new ScrollView(activity); scroll.addView(content);
        // Ui.backKey handles the back key, and "Fechar" closes the dialog with no further action.
        new PremiumDialogs.Builder(activity).setOnKeyListener(Ui.backKey(activity)).setTitle("Créditos das imagens e do elenco").setView(scroll).setPositiveButton("Fechar", null).show();
    }
    private ImageCredits() {}
}
