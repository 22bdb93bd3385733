/*
 * Builds and shows a dialog with the details of one sports event, taken from the JSONObject s,
 * plus the channels that carry it. The activity and a "valid" check are read from app through
 * Flix26, and nothing is shown when the activity is missing or finishing. The header, status
 * badge, match row, a channel list sized to the screen and the footer are stacked in one column,
 * which is wrapped in an outer ScrollView and placed in an AlertDialog. Each channel row and the
 * "others" button checks app's validity again when clicked, dismisses the dialog and hands control
 * back to app. All sizes go through toPixels with the compact flag from FlixSportsPremium.compact.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

final class FlixSportsDetails {
    static void show(Object app, JSONObject s, List<?> channels) {
        Activity a = (Activity) Flix26.field(app,"activity");
        // Only a result equal to Boolean.FALSE stops the dialog, so a null from the "valid" call
        // still lets it open.
        if (a == null || a.isFinishing() || Boolean.FALSE.equals(Flix26.invoke(app,"valid"))) return;
        boolean premium = FlixSportsPremium.compact(a);
        LinearLayout root = Flix26.column(a);
        root.setPadding(toPixels(a,22,premium), toPixels(a,20,premium), toPixels(a,22,premium),
                toPixels(a,18,premium));
        root.setBackground(FlixSportsPremium.surface(a,0xFF0C1318,0xFF365246,premium));
        LinearLayout topBar = Flix26.row(a);
        topBar.addView(text(a,"Detalhes do jogo",premium ? 21 : 29,0xFFF1F5EF,premium),
                new LinearLayout.LayoutParams(0,-1,1));
        // The button starts with an empty action because the dialog does not exist yet; its real
        // listener is set once d is created.
        Button close = Flix26.button(a,"×",24,() -> {});
        close.setContentDescription("Fechar detalhes do jogo");
        topBar.addView(close, new LinearLayout.LayoutParams(
                toPixels(a,44,premium), toPixels(a,44,premium)));
        root.addView(topBar, new LinearLayout.LayoutParams(-1,
                toPixels(a,48,premium)));
        String state=s.optString("state");
        // optString returns an empty string for a missing key, so the equals calls cannot fail on
        // null. Any state other than live, finished or cancelled falls back to FlixSchedule.active
        // with the current epoch time in seconds.
        String status=state.equals("live") ? "AO VIVO" : state.equals("finished") ? "ENCERRADO"
                : state.equals("cancelled") ? "ADIADO"
                : FlixSchedule.active(s,System.currentTimeMillis()/1000L) ? "EM BREVE" : "SEM ATUALIZAÇÃO";
        LinearLayout info=Flix26.row(a);
        // The competition defaults to "Esportes"; newlines inside the formatted date are turned
        // into spaces so the date stays on the second line after the competition.
        info.addView(text(a,s.optString("competition","Esportes")+"\n"+FlixSportsPremium.date(s.optLong("starts_at")).replace('\n',' '),premium ? 12 : 16,0xFFA9B9B2,premium),
                new LinearLayout.LayoutParams(0,-1,1));
        TextView badge=text(a,status,premium ? 11 : 13,0xFFBDE5A8,premium); badge.setGravity(Gravity.CENTER);
        badge.setBackground(FlixSportsPremium.surface(a,0xFF183624,0xFF568B55,premium));
        info.addView(badge,new LinearLayout.LayoutParams(
                toPixels(a,premium ? 108 : 146,premium),
                toPixels(a,35,premium)));
        root.addView(info,new LinearLayout.LayoutParams(-1,toPixels(a,premium ? 51 : 59,premium)));
        LinearLayout match=Flix26.row(a);
        // When "home" is absent, the event "title" is used as the home name.
        team(a,match,s.optString("home",s.optString("title")),s.optString("home_logo"),premium);
        // A score appears only for live or finished events whose two scores are non-null and
        // non-empty; for example, live with 2 and 1 gives "2 - 1", while a scheduled event always
        // shows "VS".
        String score=!(state.equals("live")||state.equals("finished"))||s.isNull("score_home")||s.isNull("score_away")||s.optString("score_home").isEmpty()||s.optString("score_away").isEmpty()?"VS":s.optString("score_home")+" - "+s.optString("score_away");
        TextView center=text(a,score,premium ? 26 : 34,0xFFEEF5E6,premium); center.setGravity(
                Gravity.CENTER);
        match.addView(center,new LinearLayout.LayoutParams(
                toPixels(a,premium ? 65 : 140,premium),-1));
        team(a,match,s.optString("away"),s.optString("away_logo"),premium);
        root.addView(match,new LinearLayout.LayoutParams(-1,toPixels(a,premium ? 95 : 116,premium)));
        View rule=new View(a); rule.setBackgroundColor(0xFF33443E);
        root.addView(rule,new LinearLayout.LayoutParams(-1,toPixels(a,1,premium)));
        TextView tvTitle=text(a,"Canais de transmissão",premium ? 18 : 22,0xFFF1F5EF,premium);
        tvTitle.setGravity(Gravity.CENTER); root.addView(tvTitle,new LinearLayout.LayoutParams(
                -1,toPixels(a,42,premium)));
        TextView note=text(a,channels.isEmpty()?"Os canais informados não foram encontrados neste acesso.":"Selecione um canal disponível no seu acesso",premium ? 12 : 15,0xFFACBAB2,premium);
        note.setGravity(Gravity.CENTER); root.addView(note,new LinearLayout.LayoutParams(
                -1,toPixels(a,premium ? 38 : 28,premium)));
        ScrollView cs=new ScrollView(a); LinearLayout col=Flix26.column(a); cs.addView(col);
        // For example, in the non-compact case, 3 channels give 3*83=249, capped to 226; 0
        // channels give 0, which the max below raises to 70, so an empty list keeps a small fixed
        // height.
        int listHeight=Math.min(channels.size()*(premium ? 61 : 83),premium ? 165 : 226);
        int desiredListPixels=toPixels(a,Math.min(premium ? 165 : 226,
                Math.max(premium ? 52 : 70,listHeight)),premium);
        // The space left on screen is the display height minus a fixed allowance for the rest of
        // the dialog, never less than 44 units; the list takes the smaller of that and its desired
        // height.
        int availableList=Math.max(toPixels(a,44,premium),
                a.getResources().getDisplayMetrics().heightPixels
                        - toPixels(a,premium ? 516 : 573,premium));
        int listPixels=Math.min(desiredListPixels,availableList);
        root.addView(cs,new LinearLayout.LayoutParams(-1,listPixels));
        // The outer scroller lets the whole dialog scroll on short screens where the list height
        // alone cannot make it fit.
        ScrollView scroller=new ScrollView(a);
        scroller.setFillViewport(false);
        scroller.addView(root,new FrameLayout.LayoutParams(-1,-2));
        AlertDialog d=new AlertDialog.Builder(a).setView(scroller).create();
        // The close listener is attached here because it needs the dialog created on the line
        // before.
        close.setOnClickListener(v -> d.dismiss());
        for(Object c:channels){
            LinearLayout item=Flix26.row(a); Flix26.selectable(item); item.setTag("sports-channel-option");
            item.setPadding(toPixels(a,12,premium),toPixels(a,6,premium),
                    toPixels(a,12,premium),toPixels(a,6,premium));
            item.setBackground(Flix26.focus(a,0xFF1A222B,14));
            ImageView logo=new ImageView(a); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // When the channel has no "logo", the "stream_icon" of its first variant is used, but
            // only if "variants" is a non-empty List whose first element is a JSONObject.
            Object v=Flix26.invoke(c,"logo"); if(v == null){ Object vs=Flix26.field(c,"variants"); if(vs instanceof List && !((List<?>)vs).isEmpty() && ((List<?>)vs).get(0) instanceof JSONObject) v=((JSONObject)((List<?>)vs).get(0)).optString("stream_icon"); }
            // Any logo value that is not a String is passed as an empty string.
            FlixImages.load(logo,v instanceof String ? (String)v : "",false);
            item.addView(logo,new LinearLayout.LayoutParams(
                    toPixels(a,premium ? 44 : 64,premium),-1));
            Object n=Flix26.field(c,"name");
            TextView name=text(a,n == null ? "Canal" : String.valueOf(n),premium ? 15 : 21,
                    0xFFF4F5EF,premium);
            name.setMaxLines(2); name.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams nameParams=new LinearLayout.LayoutParams(0,-1,1);
            nameParams.leftMargin=toPixels(a,12,premium);
            item.addView(name,nameParams); TextView arrow=text(a,"▷",23,0xFF77DFC5,premium);
            arrow.setGravity(Gravity.CENTER); item.addView(arrow,new LinearLayout.LayoutParams(
                    toPixels(a,32,premium),-1));
            // Validity is checked again at click time, because app may have changed since the
            // dialog was built; the dialog is dismissed before the channel is opened.
            item.setOnClickListener(v0 -> {
                if(Boolean.FALSE.equals(Flix26.invoke(app,"valid"))) return;
                d.dismiss(); Flix26.invoke(Flix26.field(app,"open"),"channel",c);
            });
            LinearLayout.LayoutParams il=new LinearLayout.LayoutParams(-1,
                    toPixels(a,premium ? 54 : 76,premium));
            il.bottomMargin=toPixels(a,7,premium); col.addView(item,il);
        }
        Button others = Flix26.button(a, "Outros canais do meu acesso", premium ? 12 : 15, () -> {
            if (Boolean.FALSE.equals(Flix26.invoke(app, "valid"))) return;
            d.dismiss();
            // Opens app's own channel list with app's "channels" field, not the event's channels.
            Flix26.invoke(app, "channelList", Flix26.field(app, "channels"),
                    "Canais do seu acesso");
        });
        root.addView(others, new LinearLayout.LayoutParams(-1, toPixels(a, 44, premium)));
        TextView searchHint = text(a,
                "Canais localizados na lista ao vivo do seu acesso.",
                premium ? 10 : 12, 0xFF8EA59C, premium);
        searchHint.setGravity(Gravity.CENTER);
        root.addView(searchHint, new LinearLayout.LayoutParams(-1, toPixels(a, 27, premium)));
        // The window is only available after show; its background is cleared so the rounded
        // surface drawn on root is what shows. The width is the screen width minus a margin,
        // capped at 1010 units.
        d.show(); if(d.getWindow() != null){ d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.getWindow().setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels - toPixels(a,premium ? 20 : 70,premium),
                toPixels(a,1010,premium)),
                ViewGroup.LayoutParams.WRAP_CONTENT); }
        // FocusIndicator.dialog returns early for a dialog that is not showing, so this call must
        // come after show.
        FocusIndicator.dialog(d);
        // Focus starts on the first channel row, or on the "others" button when there are no
        // channels.
        if (col.getChildCount() > 0) col.getChildAt(0).requestFocus();
        else others.requestFocus();
    }
    static TextView text(Activity a,String s,float spTablet,int color,boolean premium){
        return FlixSportsPremium.text(a,s,spTablet,color,premium);
    }

    /**
     * Forwards to FlixSportsPremium.u, with the size given in tablet units and the compact flag
     * passed through.
     */
    static int toPixels(Activity activity,float tabletDp,boolean compact){
        return FlixSportsPremium.u(activity,tabletDp,compact);
    }
    /**
     * Each team column has weight 1, so home and away share the width left around the fixed-width
     * centre score, with a square logo above a name of at most two lines.
     */
    static void team(Activity a,LinearLayout row,String name,String logo,boolean premium){ LinearLayout v=Flix26.column(a); v.setGravity(Gravity.CENTER);
        ImageView img=new ImageView(a); img.setScaleType(ImageView.ScaleType.FIT_CENTER); FlixImages.load(img,logo,false); v.addView(img,new LinearLayout.LayoutParams(
                toPixels(a,premium ? 43 : 62,premium),
                toPixels(a,premium ? 43 : 62,premium))); TextView t=text(a,name,premium ? 13 : 19,0xFFEEF4E7,premium); t.setGravity(Gravity.CENTER); t.setMaxLines(2); v.addView(t,new LinearLayout.LayoutParams(-1,0,1)); row.addView(v,new LinearLayout.LayoutParams(0,-1,1)); }
}
