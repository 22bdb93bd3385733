/*
 * Adds family profiles, per-profile preferences, phone pairing, player extras, support tickets and
 * play-time tracking on top of other screens, which it reaches through reflection on fields named
 * api, player, item and so on. Preferences live in a JSON object per account and profile, cached
 * in STATE and persisted in the five_premium SharedPreferences. Edits are applied locally at once,
 * recorded as pending, and then sent on the single IO thread; the reply is reconciled back on the
 * main thread. Every network job runs through work(), which drops results when the activity is
 * gone or the session or viewer changed meanwhile.
 */
package com.rennozo.five;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import io.nayuki.qrcodegen.QrCode;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Premium {
    private Premium(){}
    /**
     * Every IO job posts its results here, so callbacks, dialogs and reads of STATE after a
     * request all run on the UI thread.
     */
    static final Handler MAIN=new Handler(Looper.getMainLooper());
    /**
     * One worker thread runs all jobs one at a time in submission order, so a later
     * preferences_save cannot overtake an earlier one from the same device.
     */
    static final ExecutorService IO=StartupReady.wrapData(Executors.newSingleThreadExecutor());
    /**
     * Maps a client made by bind() to the viewer id captured at that moment; weak keys let entries
     * disappear with the client.
     */
    private static final Map<ApiClient,String> BOUND=Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Lets trackChanged find the context and client for a ProfilePrefs; it is filled only by
     * bindPrefs.
     */
    private static final Map<ProfilePrefs,Binding> PREFS=Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Holds each view's first-seen text size so repeated style() calls scale from that size
     * instead of compounding the factor.
     */
    private static final Map<TextView,Float> TEXT_SIZES=Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per player: slot 0 is the elapsedRealtime when playing started, or 0 when paused; slot 1 is
     * the milliseconds accumulated so far.
     */
    private static final Map<Object,long[]> PLAY=Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Cache of preference objects by key(); prefs() clears it entirely once it holds more than 12
     * entries.
     */
    private static final Map<String,JSONObject> STATE=new HashMap<>();
    /**
     * Last refresh time per "token:viewer", used by resume() for a five-minute throttle.
     */
    private static final Map<String,Long> REFRESH=new HashMap<>();
    /**
     * easy mirrors the current preference; styleInitialized is false until easy has been loaded
     * from last_easy or set by store().
     */
    private static boolean easy,styleInitialized;
    /**
     * The most recent player activity; the sleep timer acts on whatever this holds when it fires.
     */
    private static WeakReference<Activity> playback=new WeakReference<>(null);
    private static Runnable sleepTask;
    /**
     * Deadline in elapsedRealtime milliseconds, or 0 when no timer is set.
     */
    private static long sleepUntil;

    private static SharedPreferences local(Context c){return c.getSharedPreferences("five_premium",Context.MODE_PRIVATE);}
    /**
     * Account fingerprint: a hash of server base and user, or an empty string when there is no
     * session.
     */
    private static String base(ApiClient a){return a==null||a.session==null?"":ApiClient.sha(a.session.base+"|"+a.session.user);}
    /**
     * Any parse failure, including a null argument, gives an empty object, so callers never need
     * to handle a null result.
     */
    private static JSONObject object(String value){ try{return new JSONObject(value);}catch(Exception e){return new JSONObject();}}
    /**
     * Arguments alternate key and value; a trailing unpaired item is ignored, so json("a",1,"b")
     * yields {"a":1}.
     */
    private static JSONObject json(Object... values){JSONObject output=new JSONObject();try{for(int index=0;index+1<values.length;index+=2)output.put(String.valueOf(values[index]),values[index+1]);}catch(Exception ignored){}return output;}
    /**
     * Without a stored viewer for this account, the default is the main profile named Principal,
     * not flagged as kids.
     */
    private static JSONObject viewer(Context context,ApiClient api){return object(local(context).getString("viewer."+base(api),"{\"id\":\"main\",\"name\":\"Principal\",\"kids\":false}"));}
    /**
     * A bound client keeps reporting the viewer it was bound with even if the stored viewer
     * changes later.
     */
    public static String viewerId(Context context,ApiClient api){String bound=BOUND.get(api);return bound==null?viewer(context,api).optString("id","main"):bound;}
    /**
     * The main profile and empty values pass through unchanged; for other profiles, for example
     * viewer k2 and value abc, the result is sha("abc|family:k2"), so each profile gets its own
     * keys.
     */
    public static String scope(Context context,ApiClient api,String value){String profile=viewerId(context,api);return value.isEmpty()||"main".equals(profile)?value:ApiClient.sha(value+"|family:"+profile);}
    public static ApiClient bind(Context context,ApiClient source,ApiClient target){BOUND.put(target,viewerId(context,source));return target;}
    public static void decorate(Context context,ApiClient api,HttpURLConnection connection){if(api.session!=null)connection.setRequestProperty("X-Rennozo-Viewer",viewerId(context,api));}
    /**
     * Storage key for the account plus the active profile; it is empty when there is no session,
     * because base() is empty then.
     */
    private static String key(Context context,ApiClient api){return scope(context,api,base(api));}

    /**
     * Returns the cached instance itself, so a caller that mutates it also changes the cache;
     * hide() copies it first for that reason.
     */
    private static synchronized JSONObject prefs(Context c,ApiClient a){String key=key(c,a);JSONObject cached=STATE.get(key);if(cached==null){cached=object(local(c).getString("preferences."+key,"{}"));if(STATE.size()>12)STATE.clear();STATE.put(key,cached);}return cached;}
    /**
     * Also records easy in last_easy so style() can apply easy mode on the next launch before any
     * preferences load, and then copies the values into ProfilePrefs.
     */
    private static synchronized void store(Context c,ApiClient a,JSONObject value){String key=key(c,a);STATE.put(key,value);local(c).edit().putString("preferences."+key,value.toString()).apply();easy=value.optBoolean("easy",false);styleInitialized=true;local(c).edit().putBoolean("last_easy",easy).apply();applyPreferences(c,a,value);}
    /**
     * Only keys present in value are written. Audio "default" becomes an empty string. Subtitles
     * "off" sets text to empty and text_off to true; "default" sets text to empty with text_off
     * false; a code such as en is stored as is.
     */
    private static void applyPreferences(Context c,ApiClient a,JSONObject value){if(a==null||a.session==null)return;SharedPreferences.Editor e=new ProfilePrefs(c,a).prefs.edit();if(value.has("autoplay"))e.putBoolean("autoplay",value.optBoolean("autoplay",true));if(value.has("audio"))e.putString("audio","default".equals(value.optString("audio"))?"":value.optString("audio"));if(value.has("subtitles")){String s=value.optString("subtitles");e.putString("text","default".equals(s)||"off".equals(s)?"":s).putBoolean("text_off","off".equals(s));}e.apply();}
    public static void bindPrefs(ProfilePrefs prefs,Context c,ApiClient a){PREFS.put(prefs,new Binding(c,a));}
    /**
     * Maps ProfilePrefs back to the preference format, the inverse of applyPreferences: an empty
     * audio or text becomes "default", and text_off becomes "off". A null activity means a failed
     * sync shows no toast.
     */
    public static void trackChanged(ProfilePrefs prefs){Binding b=PREFS.get(prefs);if(b==null||b.api.session==null)return;String audio=prefs.prefs.getString("audio",""),text=prefs.prefs.getBoolean("text_off",false)?"off":prefs.prefs.getString("text","");patch(null,b.context,b.api,json("audio",audio.isEmpty()?"default":audio,"subtitles",text.isEmpty()?"default":text),null);}

    private interface Result{void done(JSONObject value);}
    private interface Value{void done(String value);}
    /**
     * Walks up the class chain for a declared field of any visibility; returns null when no class
     * declares it or reading fails.
     */
    private static Object field(Object source,String name){Class<?> current=source==null?null:source.getClass();while(current!=null){try{Field f=current.getDeclaredField(name);f.setAccessible(true);return f.get(source);}catch(Exception ignored){current=current.getSuperclass();}}return null;}
    /**
     * Activities without an api field get a fresh ApiClient, so callers always receive a client,
     * though it may lack a session.
     */
    private static ApiClient api(Activity activity){Object value=field(activity,"api");return value instanceof ApiClient?(ApiClient)value:new ApiClient(activity);}
    /**
     * Only public methods, inherited ones included, are found; any failure returns null, which
     * callers cannot tell apart from a void method's result.
     */
    private static Object call(Object target,String name,Class<?>[]types,Object...values){if(target==null)return null;try{Method m=target.getClass().getMethod(name,types);m.setAccessible(true);return m.invoke(target,values);}catch(Exception ignored){return null;}}
    static void toast(Context c,String m){Toast.makeText(c,m,Toast.LENGTH_LONG).show();}
    private static int dp(Context c,float v){return Math.round(v*c.getResources().getDisplayMetrics().density);}

    /**
     * The token and viewer are captured before the job runs. The result is discarded if the
     * activity is finishing or destroyed, or, when a token was captured, if the session ended, the
     * token changed or another viewer was selected. With expected null or no session, only the
     * activity check applies. Errors show the exception message or a generic notice.
     */
    private static void work(Activity activity,ApiClient expected,Callable<JSONObject> job,Result done){String token=expected==null||expected.session==null?"":expected.session.token,owner=expected==null?"":viewerId(activity,expected);IO.execute(()->{try{JSONObject value=job.call();MAIN.post(()->{if(activity.isFinishing()||activity.isDestroyed())return;if(expected!=null&&!token.isEmpty()&&(expected.session==null||!token.equals(expected.session.token)||!owner.equals(viewerId(activity,expected))))return;done.done(value);});}catch(Exception error){MAIN.post(()->{if(!activity.isFinishing())toast(activity,error.getMessage()==null?"Não foi possível concluir. Tente novamente.":error.getMessage());});}});}
    /**
     * Returns a copy of first with every key of second overriding it; a null second returns only
     * the copy.
     */
    private static JSONObject merge(JSONObject first,JSONObject second){JSONObject output=object(first.toString());if(second!=null)try{Iterator<String> keys=second.keys();while(keys.hasNext()){String key=keys.next();output.put(key,second.opt(key));}}catch(Exception ignored){}return output;}
    /**
     * Fields edited on this device but not yet confirmed by the server, stored per key().
     */
    private static JSONObject pending(Context context,String key){return object(local(context).getString("pending."+key,"{}"));}
    /**
     * Ignored if the account or profile changed since sending. A pending key is cleared only if
     * its value still equals what was sent, so an edit made during the request survives. For
     * example, sent {easy:true} with pending {easy:true,audio:"en"} leaves {audio:"en"}, which is
     * then laid over the server's copy and stored.
     */
    private static void acknowledged(Context context,ApiClient targetApi,String targetKey,JSONObject sent,JSONObject returned){if(!targetKey.equals(key(context,targetApi)))return;JSONObject remaining=pending(context,targetKey);Iterator<String> keys=sent.keys();while(keys.hasNext()){String key=keys.next();if(String.valueOf(sent.opt(key)).equals(String.valueOf(remaining.opt(key))))remaining.remove(key);}local(context).edit().putString("pending."+targetKey,remaining.toString()).apply();store(context,targetApi,merge(returned,remaining));}
    /**
     * Optimistic update: the change is merged into the cache, stored and added to pending before
     * the request, so the UI reflects it at once. Only the diff is sent, through a snapshot of the
     * client. On failure the pending entry stays for resume() to resend, and done still runs so
     * callers can continue.
     */
    private static void patch(Activity activity,Context c,ApiClient a,JSONObject value,Runnable done){ApiClient snapshot=a.snapshot();String targetKey=key(c,a);JSONObject targetValue=merge(prefs(c,a),value);local(c).edit().putString("pending."+targetKey,merge(pending(c,targetKey),value).toString()).apply();store(c,a,targetValue);IO.execute(()->{try{JSONObject result=snapshot.call("preferences_save",null,json("patch",value));MAIN.post(()->{if(targetKey.equals(key(c,a))){acknowledged(c,a,targetKey,value,result.optJSONObject("preferences")!=null?result.optJSONObject("preferences"):targetValue);if(done!=null)done.run();}});}catch(Exception e){MAIN.post(()->{if(activity!=null&&!activity.isFinishing())toast(activity,"Preferência salva neste aparelho. A sincronização será tentada ao reabrir.");if(done!=null)done.run();});}});}
    private static Button button(Activity a,String text,Runnable action){Button b=Ui.button(a,text);b.setAllCaps(false);b.setOnClickListener(v->action.run());b.setMinHeight(dp(a,48));return b;}
    private static LinearLayout column(Activity a){LinearLayout out=new LinearLayout(a);out.setOrientation(LinearLayout.VERTICAL);int p=dp(a,18);out.setPadding(p,p,p,p);return out;}
    /**
     * The width is capped at the screen width minus 40dp or 700dp, whichever is smaller, and is
     * applied on show because the window has no size earlier.
     */
    private static AlertDialog dialog(Activity a,String title,View v){AlertDialog d=new PremiumDialogs.Builder(a).setTitle(title).setView(v).setNegativeButton("Voltar",null).create();d.setOnShowListener(dialog->{Window window=d.getWindow();if(window!=null)window.setLayout(Math.min(a.getResources().getDisplayMetrics().widthPixels-dp(a,40),dp(a,700)),ViewGroup.LayoutParams.WRAP_CONTENT);});d.show();FocusIndicator.dialog(d);return d;}
    /**
     * The positive button gets its listener in onShow so the text is read before dismissing. done
     * receives the raw, possibly empty text; secret switches to a numeric password field.
     */
    private static void prompt(Activity a,String title,String hint,boolean secret,Value done){EditText in=new EditText(a);in.setSingleLine(true);in.setHint(hint);in.setTextColor(0xffffffff);if(secret)in.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_VARIATION_PASSWORD);LinearLayout root=column(a);root.addView(in,new LinearLayout.LayoutParams(-1,-2));AlertDialog d=new PremiumDialogs.Builder(a).setTitle(title).setView(root).setPositiveButton("Continuar",null).setNegativeButton("Cancelar",null).create();d.setOnShowListener(x->{d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{String value=in.getText().toString();d.dismiss();done.done(value);});in.requestFocus();});d.show();FocusIndicator.dialog(d);}

    /**
     * Rebuilds the map in place so the three entries here come first, followed by every entry
     * already present, including those Evolution added, because a LinkedHashMap keeps insertion
     * order. The easy-mode label shows the state at build time.
     */
    public static void addSettings(Activity activity,LinkedHashMap<String,Runnable> map){Evolution.addSettings(activity,map);LinkedHashMap<String,Runnable> first=new LinkedHashMap<>();first.put("Família e preferências",()->hub(activity));first.put("Modo fácil · "+(prefs(activity,api(activity)).optBoolean("easy")?"Ativado":"Desativado"),()->easy(activity));first.put("Ajuda e meus chamados",()->tickets(activity));first.putAll(map);map.clear();map.putAll(first);}
    public static void attachSettings(Activity activity,ViewGroup root){root.addView(button(activity,"Família, modo fácil e ajuda",()->hub(activity)),0,new ViewGroup.LayoutParams(-1,-2));}
    /**
     * The index of the chosen option selects the handler, so options and branches must stay in the
     * same order.
     */
    public static void hub(Activity activity){String[] options={"Perfis da família","Modo fácil","Minha página inicial","Áudio e legendas preferidos","Ajuda e meus chamados","Seus times hoje"};new PremiumDialogs.Builder(activity).setTitle("Do seu jeito").setItems(options,(dialog,which)->{if(which==0)family(activity);if(which==1)easy(activity);if(which==2)homePreferences(activity);if(which==3)languages(activity);if(which==4)tickets(activity);if(which==5)myGamesAction(activity);}).setNegativeButton("Voltar",null).show();}

    /**
     * Recreating after the save lets style() and grid() run again with the new easy value.
     */
    private static void easy(Activity activity){ApiClient api=api(activity);boolean enabled=!prefs(activity,api).optBoolean("easy");patch(activity,activity,api,json("easy",enabled),()->{toast(activity,enabled?"Modo fácil ativado.":"Modo fácil desativado.");activity.recreate();});}
    /**
     * In easy mode a grid with more than three columns loses one, so five become four.
     */
    public static void grid(GridView grid){if(easy&&grid.getNumColumns()>3)grid.setNumColumns(grid.getNumColumns()-1);}
    public static void style(TextView view){style(view.getContext(),view);}
    /**
     * Scales from the stored original size, so a 20px view becomes 23.2px however often this runs.
     * Before anything has set easy, the last saved value from last_easy is used.
     */
    public static void style(Context c,TextView view){if(!styleInitialized){easy=local(c).getBoolean("last_easy",false);styleInitialized=true;}if(!easy)return;Float base=TEXT_SIZES.get(view);if(base==null){base=view.getTextSize();TEXT_SIZES.put(view,base);}view.setTextSize(TypedValue.COMPLEX_UNIT_PX,base*1.16f);if(view instanceof Button)view.setMinimumHeight(dp(c,46));}

    /**
     * Runs at most once every five minutes per token and viewer; the time is recorded before the
     * request, so failures wait too. The family list refreshes the stored record of the current
     * viewer. Then pending changes are sent, or, when none exist, preferences are fetched, and the
     * reply is reconciled only if the same token and viewer are still active. If that step fails
     * and a parent PIN exists, adult viewers are shown the profile picker.
     */
    public static void resume(final Activity activity){ApiClient api=api(activity);if(api.session==null)return;easy=prefs(activity,api).optBoolean("easy",false);String key=api.session.token+":"+viewerId(activity,api);Long last=REFRESH.get(key);if(last!=null&&SystemClock.elapsedRealtime()-last<300_000L)return;REFRESH.put(key,SystemClock.elapsedRealtime());ApiClient snapshot=api.snapshot();work(activity,api,()->snapshot.call("family_list",null,null),members->{JSONArray list=members.optJSONArray("members");if(list!=null)for(int i=0;i<list.length();i++){JSONObject member=list.optJSONObject(i);if(member!=null&&member.optString("id").equals(viewerId(activity,api)))local(activity).edit().putString("viewer."+base(api),member.toString()).apply();}IO.execute(()->{try{String targetKey=key(activity,snapshot);JSONObject pend=pending(activity,targetKey);JSONObject value=pend.length()>0?snapshot.call("preferences_save",null,json("patch",pend)):snapshot.call("preferences_get",null,null);MAIN.post(()->{if(!activity.isFinishing()&&api.session!=null&&key.equals(api.session.token+":"+viewerId(activity,api)))acknowledged(activity,api,targetKey,pend,value.optJSONObject("preferences")!=null?value.optJSONObject("preferences"):new JSONObject());});}catch(Exception ignored){MAIN.post(()->{if(!activity.isFinishing()&&members.optBoolean("parent_pin")&&!child(activity,api))family(activity);});}});});}
    /**
     * Kids mode follows the stored viewer record; without a session it is always false.
     */
    public static boolean child(Context c,ApiClient api){return api!=null&&api.session!=null&&viewer(c,api).optBoolean("kids",false);}
    public static boolean kidsEnabled(Context c,ApiClient api,boolean requested){return requested||child(c,api);}
    /**
     * Outside kids mode the caller's request stands; in kids mode only a non-null item that
     * ParentGate does not mark adult is allowed.
     */
    public static boolean kidsAllowed(Context c,ApiClient api,JSONObject item,String kind,boolean requested){return !child(c,api)?requested:item!=null&&!ParentGate.adult(item);}
    /**
     * Returns true, after a toast, when a kids profile is active, so the caller must abort the
     * change.
     */
    public static boolean blockChild(Activity activity,ApiClient api){if(!child(activity,api))return false;toast(activity,"Use o PIN do responsável em Perfis da família para alterar o acesso infantil.");return true;}

    /**
     * The two extra entries sit after the members, at members.length() and members.length()+1.
     * Picking an adult member asks for the parent PIN when one is set; kids members are selected
     * without it.
     */
    private static void family(Activity activity){ApiClient api=api(activity),snapshot=api.snapshot();work(activity,api,()->snapshot.call("family_list",null,null),result->{JSONArray members=result.optJSONArray("members");if(members==null)return;String[] names=new String[members.length()+2];for(int i=0;i<members.length();i++){JSONObject member=members.optJSONObject(i);names[i]=member.optString("name")+(member.optBoolean("kids")?" · Infantil":"")+(member.optString("id").equals(viewerId(activity,api))?" ✓":"");}names[members.length()]="Adicionar pessoa";names[members.length()+1]="Gerenciar família / PIN";new PremiumDialogs.Builder(activity).setTitle("Quem vai assistir?").setItems(names,(dialog,which)->{if(which==members.length())addMember(activity,api,result.optBoolean("parent_pin"));else if(which>members.length())manageFamily(activity,api,members,result.optBoolean("parent_pin"));else{JSONObject member=members.optJSONObject(which);if(!member.optBoolean("kids")&&result.optBoolean("parent_pin"))prompt(activity,"PIN do responsável","PIN",true,pin->select(activity,api,member,pin));else select(activity,api,member,"");}}).setNegativeButton("Voltar",null).show();});}
    /**
     * The viewer is written before store(), so key() inside store() already resolves to the new
     * profile and the returned preferences land under its key. Clearing REFRESH makes the next
     * resume() refresh at once.
     */
    private static void select(Activity activity,ApiClient api,JSONObject member,String pin){ApiClient snapshot=api.snapshot();work(activity,api,()->snapshot.call("family_select",null,json("id",member.optString("id"),"pin",pin)),result->{JSONObject selected=result.optJSONObject("member");if(selected==null)return;local(activity).edit().putString("viewer."+base(api),selected.toString()).apply();store(activity,api,result.optJSONObject("preferences")!=null?result.optJSONObject("preferences"):new JSONObject());REFRESH.clear();activity.recreate();});}
    /**
     * The name is trimmed and must not be empty. A kids profile requires a parent PIN to exist,
     * and the PIN, when set, is sent with the save; the family list reopens afterwards.
     */
    private static void addMember(Activity activity,ApiClient api,boolean parentPin){prompt(activity,"Nome da pessoa","Ex.: Ana",false,name->{String clean=name.trim();if(clean.isEmpty()){toast(activity,"Informe um nome.");return;}new PremiumDialogs.Builder(activity).setTitle("Tipo do perfil").setItems(new String[]{"Adulto","Infantil · bloqueia conteúdo identificado como adulto"},(dialog,type)->{if(type==1&&!parentPin){toast(activity,"Configure primeiro o PIN do responsável em Gerenciar família.");return;}Value create=pin->{ApiClient snapshot=api.snapshot();work(activity,api,()->snapshot.call("family_save",null,json("name",clean,"kids",type==1,"avatar",type==1?"fox":"lion","pin",pin)),result->family(activity));};if(parentPin)prompt(activity,"PIN do responsável","PIN",true,create);else create.done("");}).setNegativeButton("Cancelar",null).show();});}
    /**
     * labels and ids are parallel lists with an empty id at index 0, so choice indexes both. The
     * main profile and the active viewer are never offered for deletion. A new PIN must be 4 to 6
     * digits and is sent with the current PIN.
     */
    private static void manageFamily(Activity activity,ApiClient api,JSONArray members,boolean parentPin){List<String> labels=new ArrayList<>(),ids=new ArrayList<>();labels.add("Configurar / alterar PIN do responsável");ids.add("");for(int i=0;i<members.length();i++){JSONObject member=members.optJSONObject(i);if(!member.optString("id").equals("main")&&!member.optString("id").equals(viewerId(activity,api))){labels.add("Excluir "+member.optString("name"));ids.add(member.optString("id"));}}new PremiumDialogs.Builder(activity).setTitle("Gerenciar família").setItems(labels.toArray(new String[0]),(dialog,choice)->{Value act=pin->{if(choice==0)prompt(activity,"Novo PIN","4 a 6 números",true,value->{if(!value.matches("[0-9]{4,6}")){toast(activity,"Use 4 a 6 números.");return;}saveFamily(activity,api,json("op","pin","pin",pin,"new_pin",value));});else new PremiumDialogs.Builder(activity).setMessage("Excluir este perfil e seu histórico?").setPositiveButton("Excluir",(d,w)->saveFamily(activity,api,json("op","delete","id",ids.get(choice),"pin",pin))).setNegativeButton("Cancelar",null).show();};if(parentPin)prompt(activity,"PIN do responsável","PIN atual",true,act);else act.done("");}).setNegativeButton("Voltar",null).show();}
    private static void saveFamily(Activity activity,ApiClient api,JSONObject data){ApiClient snapshot=api.snapshot();work(activity,api,()->snapshot.call("family_save",null,data),result->family(activity));}

    /**
     * The tag makes repeat calls add nothing. In a LinearLayout the button goes just before the
     * trial button and a fixed parent height grows by 46dp; in a FrameLayout it is pinned
     * bottom-centre and the height grows by 55dp. Other parent types get no button.
     */
    public static void pairButton(LoginScreens.Form form){Activity activity=form.activity;Button trial=form.trial;if(activity==null||trial==null||!(trial.getParent() instanceof ViewGroup))return;ViewGroup parent=(ViewGroup)trial.getParent();if(parent.findViewWithTag("premium-pair")!=null)return;Button button=button(activity,"Entrar pelo celular",()->pair(activity,form.api));button.setTag("premium-pair");if(parent instanceof LinearLayout){parent.addView(button,((LinearLayout)parent).indexOfChild(trial),new LinearLayout.LayoutParams(-1,Ui.px(activity,42)));ViewGroup.LayoutParams layout=parent.getLayoutParams();if(layout!=null&&layout.height>0){layout.height+=Ui.px(activity,46);parent.setLayoutParams(layout);}}else if(parent instanceof FrameLayout){FrameLayout.LayoutParams layout=new FrameLayout.LayoutParams(Ui.px(activity,460),Ui.px(activity,42),Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);layout.bottomMargin=Ui.px(activity,12);ViewGroup.LayoutParams current=parent.getLayoutParams();if(current!=null&&current.height>0){current.height+=Ui.px(activity,55);parent.setLayoutParams(current);}parent.addView(button,layout);}}
    /**
     * Each module becomes a 7x7 pixel block with a four-module white border on every side, so a
     * 25-module code yields (25+8)*7 = 231 pixels square. Dark modules are drawn as seven row
     * segments, one per pixel row.
     */
    private static Bitmap qr(String value){QrCode code=QrCode.encodeText(value,QrCode.Ecc.MEDIUM);int scale=7,size=(code.size+8)*scale,border=4;int[] pixels=new int[size*size];Arrays.fill(pixels,0xffffffff);for(int y=0;y<code.size;y++)for(int x=0;x<code.size;x++)if(code.getModule(x,y))for(int dy=0;dy<scale;dy++){int rowStart=((y+border)*scale+dy)*size;Arrays.fill(pixels,rowStart+(x+border)*scale,rowStart+(x+border+1)*scale,0xff000000);}return Bitmap.createBitmap(pixels,size,size,Bitmap.Config.ARGB_8888);}
    /**
     * No client is passed to work(), since there is no session to compare yet. Polling runs every
     * 4 seconds, or 6 after an error, until the dialog is dismissed, the activity finishes or the
     * five minutes pass. One-element arrays let the runnable reschedule itself and read the open
     * flag set by the dismiss listener.
     */
    private static void pair(Activity activity,ApiClient anonymous){work(activity,null,()->{anonymous.registerDevice();return anonymous.call("pair_create",null,device(anonymous));},result->{LinearLayout content=column(activity);ImageView code=new ImageView(activity);code.setImageBitmap(qr(result.optString("url")));code.setScaleType(ImageView.ScaleType.FIT_CENTER);content.addView(code,new LinearLayout.LayoutParams(-1,dp(activity,220)));TextView text=new TextView(activity);text.setText("Confira no celular: "+result.optString("code")+"\nO código vale por cinco minutos.");text.setGravity(Gravity.CENTER);text.setTextSize(20);content.addView(text);AlertDialog dialog=dialog(activity,"Entre pelo celular",content);boolean[] open={true};long expires=SystemClock.elapsedRealtime()+300_000L;Runnable[] poll={null};poll[0]=new Runnable(){@Override public void run(){if(!open[0]||activity.isFinishing())return;if(SystemClock.elapsedRealtime()>expires){text.setText("Código vencido. Volte e gere outro.");return;}IO.execute(()->{try{JSONObject status=anonymous.call("pair_poll",null,device(anonymous).put("pair_key",result.optString("pair_key")));MAIN.post(()->{if(!open[0]||activity.isFinishing()||activity.isDestroyed())return;if(status.optString("state").equals("ready")){JSONObject session=status.optJSONObject("session");try{anonymous.acceptSession(session,session.optString("username"),session.optString("password"));dialog.dismiss();activity.recreate();}catch(Exception e){toast(activity,"O acesso não pôde ser concluído. Gere outro código.");}}else MAIN.postDelayed(poll[0],4000);});}catch(Exception ignored){MAIN.post(()->{if(open[0]&&!activity.isFinishing())MAIN.postDelayed(poll[0],6000);});}});}};dialog.setOnDismissListener(closed->{open[0]=false;MAIN.removeCallbacks(poll[0]);});MAIN.postDelayed(poll[0],4000);});}
    /**
     * Calls ApiClient's private deviceBody through reflection; it throws if that method is absent,
     * which the callers' exception handling catches.
     */
    static JSONObject device(ApiClient api) throws Exception{Method method=ApiClient.class.getDeclaredMethod("deviceBody");method.setAccessible(true);return(JSONObject)method.invoke(api);}

    /**
     * values shares indices with labels; the audio list has only four labels, so "off" can only be
     * chosen for subtitles.
     */
    private static void languages(Activity activity){ApiClient api=api(activity);new PremiumDialogs.Builder(activity).setTitle("Áudio e legendas preferidos").setItems(new String[]{"Áudio","Legendas"},(dialog,which)->{String[] labels=which==0?new String[]{"Padrão","Português","Inglês","Espanhol"}:new String[]{"Padrão","Português","Inglês","Espanhol","Desativadas"};String[] values={"default","pt","en","es","off"};new PremiumDialogs.Builder(activity).setTitle(which==0?"Áudio":"Legendas").setItems(labels,(item,choice)->patch(activity,activity,api,json(which==0?"audio":"subtitles",values[choice]),()->toast(activity,"Preferência salva. Será usada quando houver a faixa no conteúdo."))).setNegativeButton("Voltar",null).show();}).setNegativeButton("Voltar",null).show();}
    /**
     * Team names are split on commas, trimmed, and capped at 20 non-empty entries. Restoring
     * hidden titles saves an empty list.
     */
    private static void homePreferences(Activity activity){ApiClient api=api(activity);new PremiumDialogs.Builder(activity).setTitle("Minha página inicial").setItems(new String[]{"Sugestões · "+(prefs(activity,api).optBoolean("recommendations",true)?"Ativadas":"Desativadas"),"Seus times","Organizar Continue assistindo","Restaurar títulos ocultos"},(dialog,which)->{if(which==0)patch(activity,activity,api,json("recommendations",!prefs(activity,api).optBoolean("recommendations",true)),()->activity.recreate());if(which==1)prompt(activity,"Seus times","Separe os nomes por vírgulas",false,value->{JSONArray teams=new JSONArray();for(String team:value.split(","))if(!team.trim().isEmpty()&&teams.length()<20)teams.put(team.trim());patch(activity,activity,api,json("teams",teams),()->toast(activity,"Times salvos."));});if(which==2)recent(activity);if(which==3)patch(activity,activity,api,json("hidden",new JSONArray()),()->activity.recreate());}).setNegativeButton("Voltar",null).show();}
    /**
     * Live entries are not offered. Removal keeps every entry whose kind or id differs from the
     * chosen one, writes the list locally and then syncs through ProfileSync.
     */
    private static void recent(Activity activity){ApiClient api=api(activity);Content.History history=new Content.History(activity,api);JSONArray values=history.read("recent");List<JSONObject> entries=new ArrayList<>();List<String> labels=new ArrayList<>();for(int i=0;i<values.length();i++){JSONObject value=values.optJSONObject(i),item=value==null?null:value.optJSONObject("item");if(item!=null&&!"live".equals(value.optString("kind"))){entries.add(value);labels.add(item.optString("name",item.optString("title","Título")));}}if(entries.isEmpty()){toast(activity,"Não há títulos para organizar.");return;}new PremiumDialogs.Builder(activity).setTitle("Organizar histórico e sugestões").setItems(labels.toArray(new String[0]),(dialog,index)->{JSONObject value=entries.get(index),item=value.optJSONObject("item");String kind=value.optString("kind");new PremiumDialogs.Builder(activity).setTitle(labels.get(index)).setItems(new String[]{"Remover de Continue assistindo","Ocultar das sugestões"},(choiceDialog,choice)->{if(choice==0){JSONArray kept=new JSONArray();String target=Content.id(item,kind);for(int i=0;i<values.length();i++){JSONObject old=values.optJSONObject(i);if(old!=null&&(!kind.equals(old.optString("kind"))||!target.equals(Content.id(old.optJSONObject("item"),kind))))kept.put(old);}history.write("recent",kept);ProfileSync.run(activity,api,()->toast(activity,"Histórico atualizado."),()->toast(activity,"Histórico salvo neste aparelho."));}else hide(activity,api,item,kind);}).setNegativeButton("Voltar",null).show();}).setNegativeButton("Voltar",null).show();}
    /**
     * Works on a copy of the cached array so the cache changes only through patch(). Entries are
     * stored as kind:id and added once.
     */
    private static void hide(Activity activity,ApiClient api,JSONObject item,String kind){JSONArray hidden=object(prefs(activity,api).toString()).optJSONArray("hidden");if(hidden==null)hidden=new JSONArray();String identity=kind+":"+Content.id(item,kind);boolean found=false;for(int i=0;i<hidden.length();i++)found|=hidden.optString(i).equals(identity);if(!found)hidden.put(identity);patch(activity,activity,api,json("hidden",hidden),()->toast(activity,"Título oculto das sugestões."));}
    /**
     * Drops items whose kind:category_id is in the home_hidden set or whose kind:id is in the
     * hidden preference; a null client returns the input list itself.
     */
    public static List<JSONObject> filter(Context context,ApiClient api,List<JSONObject> input,String kind){if(api==null)return input;Set<String> categories=new ProfilePrefs(context,api).prefs.getStringSet("home_hidden",Collections.emptySet()),titles=hidden(context,api);List<JSONObject> output=new ArrayList<>();for(JSONObject item:input)if(!categories.contains(kind+":"+item.optString("category_id"))&&!titles.contains(kind+":"+Content.id(item,kind)))output.add(item);return output;}
    private static Set<String> hidden(Context c,ApiClient a){Set<String> output=new HashSet<>();JSONArray values=prefs(c,a).optJSONArray("hidden");if(values!=null)for(int i=0;i<values.length();i++)output.add(values.optString(i));return output;}
    /**
     * Returns nothing when suggestions are off. Categories are scored from history, recent +1 and
     * favorites +3, with episodes counting for series; one favorite and two recent views in a
     * category give 5. Unwatched, non-adult items are ranked by score, then by newer added or
     * last_modified. A heap of reversed order keeps the worst at its head, so polling past 24
     * leaves the best 24.
     */
    public static List<JSONObject> recommend(Content.History history,List<JSONObject> catalog,String kind){if(!prefs(history.context,history.api).optBoolean("recommendations",true))return new ArrayList<>();Map<String,Integer> categories=new HashMap<>();Set<String> watched=new HashSet<>();String[] sources={"recent","favorites"};for(String source:sources){JSONArray values=history.read(source);for(int i=0;i<values.length();i++){JSONObject value=values.optJSONObject(i),item=value==null?null:value.optJSONObject("item");if(item!=null&&(kind.equals(value.optString("kind"))||kind.equals("series")&&value.optString("kind").equals("episode"))){String category=item.optString("category_id");categories.put(category,(categories.containsKey(category)?categories.get(category):0)+(source.equals("favorites")?3:1));watched.add(Content.id(item,kind));}}}Comparator<JSONObject> sorter=(first,second)->{int firstScore=categories.containsKey(first.optString("category_id"))?categories.get(first.optString("category_id")):0,secondScore=categories.containsKey(second.optString("category_id"))?categories.get(second.optString("category_id")):0,score=secondScore-firstScore;return score==0?Long.compare(second.optLong("added",second.optLong("last_modified")),first.optLong("added",first.optLong("last_modified"))):score;};PriorityQueue<JSONObject> queue=new PriorityQueue<>(25,Collections.reverseOrder(sorter));for(JSONObject item:filter(history.context,history.api,catalog,kind))if(!watched.contains(Content.id(item,kind))&&!ParentGate.adult(item)){queue.offer(item);if(queue.size()>24)queue.poll();}List<JSONObject> output=new ArrayList<>(queue);Collections.sort(output,sorter);return output;}

    public static void home(Object view){Evolution.home(view);}
    /**
     * Looks for a transport field, then controls; the tag keeps the options button to one. The
     * skip button exists only when the intro is valid and at most 600 seconds long. A one-second
     * tick shows it between start and end and stops once the position reaches end.
     */
    public static void player(Activity a){playback=new WeakReference<>(a);Object controls=field(a,"transport");if(!(controls instanceof ViewGroup))controls=field(a,"controls");if(!(controls instanceof ViewGroup))return;ViewGroup root=(ViewGroup)controls;if(root.findViewWithTag("premium-player-options")!=null)return;Button options=button(a,"Mais opções",()->{List<String>menu=new ArrayList<>();PlaybackTools.options(a,menu);menu.add("Temporizador");if(!Boolean.TRUE.equals(field(a,"live")))menu.add("Ir para o tempo");menu.add("Ajuda e meus chamados");new PremiumDialogs.Builder(a).setTitle("Reprodução").setItems(menu.toArray(new String[0]),(dialog,which)->{String selected=menu.get(which);if(PlaybackTools.selected(a,selected))return;if(selected.equals("Temporizador"))sleep(a);else if(selected.equals("Ir para o tempo"))jump(a);else tickets(a);}).setNegativeButton("Voltar",null).show();});options.setTag("premium-player-options");root.addView(options,new ViewGroup.LayoutParams(-2,-2));JSONObject item=field(a,"item") instanceof JSONObject?(JSONObject)field(a,"item"):new JSONObject(),info=item.optJSONObject("info");JSONObject metadata=info==null?item:info;double start=metadata.optDouble("intro_start",-1),end=metadata.optDouble("intro_end",-1);if(start>=0&&end>start&&end-start<=600){long startTime=(long)(start*1000),endTime=(long)(end*1000);Button skip=button(a,"Pular abertura",()->call(field(a,"player"),"seekTo",new Class[]{long.class},endTime));skip.setVisibility(View.GONE);root.addView(skip,new ViewGroup.LayoutParams(-2,-2));Runnable[] tick={null};tick[0]=new Runnable(){@Override public void run(){if(a.isFinishing()||a.isDestroyed())return;Object current=call(field(a,"player"),"getCurrentPosition",new Class[0]);long position=current instanceof Long?(Long)current:0;skip.setVisibility(position>=startTime&&position<endTime?View.VISIBLE:View.GONE);if(position<endTime)MAIN.postDelayed(this,1000);}};MAIN.post(tick[0]);}}
    /**
     * The title shows minutes left, at least 1. Any earlier timer is cancelled first; "Desativar"
     * maps to 0 and schedules nothing. When it fires it pauses and finishes the activity held in
     * playback at that moment.
     */
    private static void sleep(Activity a){new PremiumDialogs.Builder(a).setTitle(sleepUntil>SystemClock.elapsedRealtime()?"Parar em "+Math.max(1,(sleepUntil-SystemClock.elapsedRealtime())/60_000)+" min":"Temporizador").setItems(new String[]{"15 minutos","30 minutos","60 minutos","90 minutos","Desativar"},(dialog,which)->{if(sleepTask!=null)MAIN.removeCallbacks(sleepTask);int minutes=new int[]{15,30,60,90,0}[which];sleepUntil=minutes==0?0:SystemClock.elapsedRealtime()+minutes*60_000L;if(minutes>0){sleepTask=()->{sleepUntil=0;Activity target=playback.get();if(target!=null&&!target.isFinishing()){call(field(target,"player"),"pause",new Class[0]);toast(target,"Reprodução encerrada pelo temporizador.");target.finish();}};MAIN.postDelayed(sleepTask,minutes*60_000L);}toast(a,minutes==0?"Temporizador desativado.":"Temporizador ativado.");}).setNegativeButton("Voltar",null).show();}
    /**
     * Accepts m:ss or h:mm:ss, with up to three leading digits; "1:02:30" folds to 3750 seconds,
     * or 3,750,000 ms. The target is kept at least one second before a known duration and never
     * below zero.
     */
    private static void jump(Activity a){prompt(a,"Ir para o tempo","Ex.: 12:30 ou 1:02:30",false,value->{if(!value.matches("[0-9]{1,3}:[0-5][0-9](:[0-5][0-9])?")){toast(a,"Use minutos:segundos ou horas:minutos:segundos.");return;}String[] parts=value.split(":");long seconds=0;for(String part:parts)seconds=seconds*60+Long.parseLong(part);Object player=field(a,"player");Object duration=call(player,"getDuration",new Class[0]);long target=seconds*1000;if(duration instanceof Long&&(Long)duration>0)target=Math.min(target,(Long)duration-1000);call(player,"seekTo",new Class[]{long.class},Math.max(0,target));});}
    /**
     * Only the listed keys are kept in the stored report.
     */
    public static void lastReport(Context c,JSONObject report){JSONObject safe=new JSONObject();for(String key:new String[]{"version","model","engine","quality","content_kind","first_frame_ms","buffer_count","buffer_ms","width","height","error_code"})try{if(report.has(key))safe.put(key,report.opt(key));}catch(Exception ignored){}local(c).edit().putString("last_diagnostic",safe.toString()).apply();}
    /**
     * Starts from the last stored report, then sets build details and, when the player exposes
     * getVideoSize, its width and height; the preview field is used when player is absent.
     */
    private static JSONObject diagnostic(Activity a){field(a,"item");Object player=field(a,"player");if(player==null)player=field(a,"preview");JSONObject out=object(local(a).getString("last_diagnostic","{}"));try{out.put("version","1.4.16").put("model",Build.MANUFACTURER+" "+Build.MODEL).put("engine","media3");}catch(Exception ignored){}Object size=call(player,"getVideoSize",new Class[0]);if(size!=null)try{out.put("width",field(size,"width")).put("height",field(size,"height"));}catch(Exception ignored){}return out;}
    /**
     * Entry 0 opens a new ticket, so ticket i is at which-1. Underscores in category and status
     * are shown as spaces.
     */
    private static void tickets(Activity activity){ApiClient api=api(activity),snapshot=api.snapshot();work(activity,api,()->snapshot.call("tickets",null,null),result->{JSONArray tickets=result.optJSONArray("tickets");List<String> labels=new ArrayList<>();labels.add("Preciso de ajuda");if(tickets!=null)for(int i=0;i<tickets.length();i++){JSONObject ticket=tickets.optJSONObject(i);labels.add("#"+ticket.optInt("id")+" · "+ticket.optString("category").replace('_',' ')+" · "+ticket.optString("status").replace('_',' '));}new PremiumDialogs.Builder(activity).setTitle("Ajuda e meus chamados").setItems(labels.toArray(new String[0]),(dialog,which)->{if(which==0)newTicket(activity);else{JSONObject ticket=tickets.optJSONObject(which-1);new PremiumDialogs.Builder(activity).setTitle("Chamado #"+ticket.optInt("id")).setMessage(ticket.optString("message")+"\n\n"+ticket.optString("reply","Aguardando atendimento.")).setPositiveButton("Entendi",null).show();}}).setNegativeButton("Voltar",null).show();});}
    /**
     * A random request_id is created once per submission and sent with the category, the optional
     * message and the diagnostic.
     */
    private static void newTicket(Activity activity){String[] labels={"Está travando","Sem imagem","Sem som","Meu acesso","Outro problema"};String[] values={"travando","sem_imagem","sem_som","acesso","outro"};new PremiumDialogs.Builder(activity).setTitle("O que aconteceu?").setItems(labels,(dialog,which)->prompt(activity,"Conte o que aconteceu","Observação opcional",false,message->{ApiClient api=api(activity);ApiClient snapshot=api.snapshot();String requestId=UUID.randomUUID().toString();work(activity,api,()->snapshot.call("ticket_create",null,json("request_id",requestId,"category",values[which],"message",message,"diagnostic",diagnostic(activity))),result->{toast(activity,"Chamado #"+result.optInt("ticket_id")+" enviado.");tickets(activity);});})).setNegativeButton("Cancelar",null).show();}

    /**
     * Closes any open interval into the total, then opens a new one only when playing. Playing at
     * t=1000 and pausing at t=4000 adds 3000 ms.
     */
    public static void analyticsState(Object player,boolean playing){long now=SystemClock.elapsedRealtime();long[] record=PLAY.get(player);if(record==null){record=new long[2];PLAY.put(player,record);}if(record[0]>0)record[1]+=Math.max(0,now-record[0]);record[0]=playing?now:0;}
    /**
     * Adds the still-open interval, writes play_ms, and removes the record so the next session
     * starts from zero.
     */
    public static void analyticsReport(Object player,JSONObject report){long[] record=PLAY.get(player);long total=record==null?0:record[1];if(record!=null&&record[0]>0)total+=Math.max(0,SystemClock.elapsedRealtime()-record[0]);try{report.put("play_ms",total);}catch(Exception ignored){}PLAY.remove(player);}

    /**
     * Depth-first search returning the first ScrollView found, or null.
     */
    private static View findScroll(View view){if(view instanceof ScrollView)return view;if(view instanceof ViewGroup){ViewGroup group=(ViewGroup)view;for(int i=0;i<group.getChildCount();i++){View found=findScroll(group.getChildAt(i));if(found!=null)return found;}}return null;}
    private static void familyAction(Activity activity){family(activity);}
    private static void homePreferencesAction(Activity activity){homePreferences(activity);}
    private static void myGamesAction(Activity activity){myGames(activity);}
    /**
     * The feed's data may be an array or an object with items. A case-insensitive substring match
     * against any saved team lists each event once, with its time or status.
     */
    private static void myGames(Activity activity){ApiClient api=api(activity),snapshot=api.snapshot();work(activity,api,()->snapshot.call("sports",Collections.singletonMap("type","today"),null),result->{Object data=result.opt("data");JSONArray events=data instanceof JSONArray?(JSONArray)data:data instanceof JSONObject?((JSONObject)data).optJSONArray("items"):null;JSONArray teams=prefs(activity,api).optJSONArray("teams");List<String> matches=new ArrayList<>();if(events!=null&&teams!=null)for(int i=0;i<events.length();i++){JSONObject event=events.optJSONObject(i);String title=event==null?"":event.optString("title");for(int j=0;j<teams.length();j++)if(title.toLowerCase(Locale.ROOT).contains(teams.optString(j).toLowerCase(Locale.ROOT))){matches.add(title+" · "+event.optString("time",event.optString("status","")));break;}}new PremiumDialogs.Builder(activity).setTitle("Seus times hoje").setMessage(matches.isEmpty()?"Nenhuma partida encontrada no feed de hoje. Confira também a aba Esportes.":TextUtils.join("\n\n",matches)).setPositiveButton("Entendi",null).show();});}

    /**
     * Keeps the application context, so a binding never holds on to an Activity.
     */
    private static final class Binding{final Context context;final ApiClient api;Binding(Context c,ApiClient a){context=c.getApplicationContext();api=a;}}
}
