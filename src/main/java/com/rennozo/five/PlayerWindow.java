/*
 * Runs an activity's own playback preparation through reflection, with a retry-or-back dialog when
 * it fails. prepare first asks canResume, which needs the activity alive, no failure dialog open,
 * and the fields api, item, kind, root and controls non-null as read by field(). It then calls the
 * activity's private no-argument prepareInternal through invoke. Failures are logged and stored in
 * shared preferences, and their dialog is tracked per activity in failures. clear dismisses that
 * dialog and suspends the focus indicator.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public final class PlayerWindow {
    /**
     * At most one open failure dialog per activity; while an entry exists, canResume is false and
     * failure shows no second dialog.
     */
    static final WeakHashMap<Activity,AlertDialog> failures=new WeakHashMap<Activity,AlertDialog>();
    // Reads a field by name, searching the activity's class and its superclasses.
    static Object field(Activity owner,String name){
        Class<?> type=owner.getClass();
        while(type!=null){
            try{
                Field f=type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            }catch(NoSuchFieldException e){
                // Not declared at this level, so the search moves up; running past the root class
                // returns null, the same result as an inaccessible field.
                type=type.getSuperclass();
            }catch(ReflectiveOperationException e){return null;}
        }
        return null;
    }
    static void invoke(Activity owner,String name) throws Throwable{
        // Only methods declared on the runtime class itself are found, not inherited ones; a
        // missing method throws NoSuchMethodException, which prepare reports through failure.
        Method m=owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        // Unwrapping the InvocationTargetException lets callers catch the method's own exception.
        try{m.invoke(owner);}
        catch(InvocationTargetException e){throw e.getCause();}
    }
    public static void orient(Activity owner){
        Object mode=owner.getSystemService(Context.UI_MODE_SERVICE);
        // Television UI mode keeps its current orientation; other devices lock to landscape,
        // either way up.
        if(mode instanceof UiModeManager&&((UiModeManager)mode).getCurrentModeType()==Configuration.UI_MODE_TYPE_TELEVISION)return;
        try{owner.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}
        catch(IllegalStateException ignored){}
    }
    public static boolean canResume(Activity owner){
        return !owner.isFinishing()&&!owner.isDestroyed()&&!failures.containsKey(owner)
                &&field(owner,"api")!=null&&field(owner,"item")!=null&&field(owner,"kind")!=null
                &&field(owner,"root")!=null&&field(owner,"controls")!=null;
    }
    public static void prepare(Activity owner){
        if(!canResume(owner))return;
        // RuntimeException and LinkageError are reported, other Errors are rethrown, and checked
        // exceptions are reported too.
        try{invoke(owner,"prepareInternal");}
        catch(RuntimeException|LinkageError e){failure(owner,e);}
        catch(Error e){throw e;}
        catch(Throwable e){failure(owner,e);}
    }
    public static void clear(Activity owner){
        // Removing before dismissing means the dismiss listener finds no entry left to remove.
        AlertDialog d=failures.remove(owner);
        if(d!=null){try{d.dismiss();}catch(RuntimeException ignored){}}
        FocusIndicator.suspend(owner);
    }
    public static void failure(final Activity owner,Throwable error){
        // Keep only this app's frames, capped to a short report.
        StringBuilder report=new StringBuilder(error.getClass().getName());
        for(StackTraceElement e:error.getStackTrace()){
            if(e.getClassName().startsWith("com.rennozo.five."))report.append('\n').append(e);
            // The length is checked after each appended frame, so the report can pass 1800
            // characters by one frame.
            if(report.length()>1800)break;
        }
        try{owner.getSharedPreferences("five_player_fault",Context.MODE_PRIVATE).edit()
                .putString("last",report.toString()).putLong("at",System.currentTimeMillis()).apply();}
        catch(RuntimeException ignored){}
        Log.e("FivePlayer",report.toString());
        // The report is stored and logged even when no dialog follows.
        if(owner.isFinishing()||owner.isDestroyed()||failures.containsKey(owner))return;
        final AlertDialog dialog=new AlertDialog.Builder(owner).setTitle("Não foi possível abrir o vídeo")
                .setMessage("Tente abrir novamente ou volte ao catálogo.").setPositiveButton("Tentar novamente",null)
                .setNegativeButton("Voltar",new DialogInterface.OnClickListener(){public void onClick(DialogInterface d,int w){owner.finish();}}).create();
        failures.put(owner,dialog);
        // Removes the entry only if it still maps to this dialog, so a newer dialog's entry is
        // kept.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){public void onDismiss(DialogInterface d){if(failures.get(owner)==dialog)failures.remove(owner);}});
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){public void onCancel(DialogInterface d){owner.finish();}});
        try{
            dialog.show();
            // Buttons exist only after show; replacing the retry listener means the code controls
            // the dismiss itself. The entry is removed first so canResume can pass, then
            // preparation reruns if active is TRUE, otherwise the activity is recreated.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                failures.remove(owner);dialog.dismiss();try{
                    if(canResume(owner)&&Boolean.TRUE.equals(field(owner,"active")))prepare(owner);
                    else owner.recreate();
                }catch(RuntimeException|LinkageError e){failure(owner,e);}
                catch(Error e){throw e;}
                catch(Throwable e){failure(owner,e);}
            }});
            // Starts focus on the back button.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).requestFocus();
        }catch(RuntimeException showFailed){failures.remove(owner);}
    }
}
