/*
 * Shows a full-screen image notice for five seconds when the signed-in session expires within zero
 * to three calendar days, at most once per session owner until a fresh launch. Each activity gets
 * a State, held in a weak map. ready() records the owner key and posts State.run after 120 ms. run
 * re-checks the owner, computes the day count and loads the asset expiry/<days>.png. It then shows
 * the dialog and schedules hide. pause() cancels both callbacks and dismisses the dialog, and
 * dispose() also drops the State.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

public final class ExpiryNotice {
    static final long DURATION=5000L;
    static final String TAG="rennozo-expiry-notice";
    static final Handler MAIN=new Handler(Looper.getMainLooper());
    /**
     * Weak keys let finished activities be collected even if dispose is never called.
     */
    static final WeakHashMap<Activity,State> STATES=new WeakHashMap<>();
    /**
     * Shared by every State built until the next begin with a null bundle, so a recreated activity
     * does not show the notice again.
     */
    static Set<String> launchSeen=new HashSet<>();

    /**
     * The State itself is the delayed show task, which lets pause remove it by identity.
     */
    static final class State implements Runnable{
        final WeakReference<Activity> activity;
        final Set<String> seen;
        /**
         * An empty string means nothing is scheduled; otherwise it holds the owner key waiting to
         * be shown.
         */
        String pending="";
        long started;
        Dialog dialog;
        /**
         * Calls pause, which dismisses the dialog and clears dialog, so the dismiss listener finds
         * it already null.
         */
        final Runnable hide=new Runnable(){
            public void run(){
                Activity current=activity.get();
                if(current!=null)pause(current);
            }
        };

        State(Activity current,Set<String> shown){
            activity=new WeakReference<>(current);
            seen=shown;
        }

        public void run(){
            Activity current=activity.get();
            // Drops stale tasks: the activity is gone, this State was replaced by begin, or the
            // session owner changed since ready.
            if(current==null||current.isFinishing()||STATES.get(current)!=this||
                pending.length()==0||!pending.equals(owner(current)))return;
            // Retry later while a view tagged "rennozo-home-ready" is still present.
            View body=current.getWindow().getDecorView();
            if(body.findViewWithTag("rennozo-home-ready")!=null){MAIN.postDelayed(this,120L);return;}
            int days=days(expiry(current),System.currentTimeMillis(),TimeZone.getDefault());
            // A negative count means the session is expired, has no expiry, or expires more than
            // three days out.
            if(days<0||seen.contains(pending)){pending="";return;}
            Bitmap bitmap=readBitmap(current,days);
            if(bitmap==null){pending="";return;}
            Dialog popup=new Dialog(current);
            popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout frame=new FrameLayout(current);
            frame.setTag(TAG);
            frame.setBackgroundColor(0xEE020611);
            ImageView image=new ImageView(current);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(bitmap);
            image.setContentDescription(label(days)+
                " Entre em contato com o suporte para renovar. O aviso fecha automaticamente em 5 segundos.");
            // The padding is eight density-independent pixels, for example 16 px at density 2.0.
            int padding=Math.round(current.getResources().getDisplayMetrics().density*8f);
            frame.setPadding(padding,padding,padding,padding);
            frame.addView(image,new FrameLayout.LayoutParams(-1,-1,Gravity.CENTER));
            popup.setContentView(frame);
            popup.setCanceledOnTouchOutside(false);
            try{
                popup.show();
                FocusIndicator.dialog(popup);
                Window window=popup.getWindow();
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(-1,-1);
                // The owner is marked seen only after show succeeds. On failure the catch clears
                // pending without marking it, so a later ready can try again.
                seen.add(pending);pending="";dialog=popup;
                popup.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    public void onDismiss(DialogInterface ignored){
                        MAIN.removeCallbacks(hide);
                        // Only clears the field if pause has not already cleared or replaced it.
                        if(dialog==popup)dialog=null;
                    }
                });
                MAIN.postDelayed(hide,DURATION);
            }catch(RuntimeException ignored){
                if(popup.isShowing())popup.dismiss();
                pending="";
            }
        }
    }

    /**
     * Searches the class and then each superclass for the declared field. A null value makes
     * getClass throw, which the outer catch turns into null, so chained calls stay null-tolerant.
     */
    static Object field(Object value,String name){
        try{
            Class<?> type=value.getClass();
            while(type!=null){
                try{Field field=type.getDeclaredField(name);field.setAccessible(true);return field.get(value);}
                catch(NoSuchFieldException ignored){type=type.getSuperclass();}
            }
        }catch(Exception ignored){}
        return null;
    }

    static Object session(Activity activity){
        return field(field(activity,"api"),"session");
    }

    static String text(Object value){return value==null?"":String.valueOf(value);}

    /**
     * Builds the key "profileId|base|user", for example "7|b|u1". It returns empty when there is
     * no session or the token is empty.
     */
    static String owner(Activity activity){
        Object current=session(activity);
        if(current==null||text(field(current,"token")).length()==0)return "";
        return text(field(current,"profileId"))+"|"+text(field(current,"base"))+
            "|"+text(field(current,"user"));
    }

    /**
     * Read as seconds, because days multiplies it by 1000. A missing or non-numeric value gives 0,
     * which days rejects.
     */
    static long expiry(Activity activity){
        Object value=field(session(activity),"expires");
        return value instanceof Number?((Number)value).longValue():0L;
    }

    /**
     * Maps the local calendar date to a UTC-midnight day number, so clock-time and daylight-saving
     * offsets do not change the difference.
     */
    static long ordinal(long millis,TimeZone zone){
        Calendar calendar=Calendar.getInstance(zone);
        calendar.setTimeInMillis(millis);
        Calendar utc=Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis()/86400000L;
    }

    /**
     * Example: now is local day 10 and expiry is local day 12, so the result is 2 and the asset is
     * expiry/2.png. An expiry later on day 10 gives 0.
     */
    static int days(long expires,long nowMillis,TimeZone zone){
        // The upper bound also keeps the seconds-to-millis multiplication from overflowing.
        if(expires<=0||expires>253402300799L)return -1;
        long expiryMillis=expires*1000L;
        if(expiryMillis<=nowMillis)return -1;
        long days=ordinal(expiryMillis,zone)-ordinal(nowMillis,zone);
        return days<0||days>3?-1:(int)days;
    }

    static String label(int days){
        return days==0?"Seu acesso expira hoje.":"Seu acesso expira em "+
            days+(days==1?" dia.":" dias.");
    }

    /**
     * A null bundle means a fresh launch, so the seen set restarts. A restored activity keeps the
     * old set.
     */
    public static void begin(Activity activity,Bundle saved){
        dispose(activity);
        if(saved==null)launchSeen=new HashSet<String>();
        STATES.put(activity,new State(activity,launchSeen));
    }

    /**
     * Skips when there is no owner, the owner was already shown, a dialog is open, or this owner
     * is already pending.
     */
    public static void ready(Activity activity){
        State state=STATES.get(activity);
        if(state==null){state=new State(activity,launchSeen);STATES.put(activity,state);}
        String current=owner(activity);
        if(current.length()==0||state.seen.contains(current)||state.dialog!=null||
            current.equals(state.pending))return;
        // Cancels any earlier pending task before the new one is posted.
        pause(activity);
        state.pending=current;state.started=SystemClock.uptimeMillis();
        MAIN.postDelayed(state,120L);
    }

    public static void pause(Activity activity){
        State state=STATES.get(activity);
        if(state==null)return;
        MAIN.removeCallbacks(state);MAIN.removeCallbacks(state.hide);
        state.pending="";
        Dialog popup=state.dialog;state.dialog=null;
        if(popup!=null&&popup.isShowing())popup.dismiss();
    }

    public static void dispose(Activity activity){pause(activity);STATES.remove(activity);}

    /**
     * Returns null when the asset for that day count is missing or cannot be decoded. The stream
     * is closed in every case.
     */
    static Bitmap readBitmap(Context context,int days){
        InputStream input=null;
        try{
            input=context.getAssets().open("expiry/"+days+".png");
            return BitmapFactory.decodeStream(input);
        }catch(Exception ignored){return null;}
        finally{if(input!=null)try{input.close();}catch(Exception ignored){}}
    }
}
