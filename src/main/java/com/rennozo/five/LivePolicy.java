/*
 * Decides, by reflection on a holder h and its player p, when to stop waiting for progress, when
 * to drop a temporary recovery track, and which video quality to remember per source. arm polls
 * until playback is steady, which calls stable, or gives up by calling advance. stable later
 * clears the recovery track. learn stores the quality after minutes of steady play. Per-holder
 * counters live in weakly keyed maps, and every posted runnable rechecks validity before it acts.
 */
package com.rennozo.five;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** Bufferização mínima antes do primeiro quadro e liberação em desempenho estável. */
public final class LivePolicy{
 /**
  * All in milliseconds: SYMBOL_WAIT and TEXT_WAIT are stall budgets, STABLE_PERIOD is the delay
  * before a recovery track is released, STABLE_CONFIRM is the delay before a quality is learned,
  * and QUALITY_MEMORY is how long a stored quality stays usable.
  */
 private static final long SYMBOL_WAIT=26000, TEXT_WAIT=8000, STABLE_PERIOD=45000, STABLE_CONFIRM=180000, QUALITY_MEMORY=1800000;
 private static final Handler MAIN=new Handler(Looper.getMainLooper());
 /**
  * Weak keys let a holder's State, and a memory object's failure time, go away once nothing else
  * references those objects.
  */
 private static final Map<Object,State> STATES=new WeakHashMap<>();
 private static final Map<Object,Long> BAD_HIGHER=new WeakHashMap<>();
 private LivePolicy(){}
 private static State state(Object p){State s=STATES.get(p);if(s==null){s=new State();STATES.put(p,s);}return s;}
 private static Object get(Object o,String n){if(o==null)return null;for(Class<?>c=o.getClass();c!=null;c=c.getSuperclass())try{Field f=c.getDeclaredField(n);f.setAccessible(true);return f.get(o);}catch(Exception ignored){}return null;}
 private static void set(Object o,String n,Object v){try{Field f=o.getClass().getDeclaredField(n);f.setAccessible(true);f.set(o,v);}catch(Exception ignored){}}
 /**
  * A missing method moves on to the superclass, but any other failure, including an exception
  * thrown by the method itself, returns null at once.
  */
 private static Object call(Object o,String n,Class<?>[]t,Object...a){if(o==null)return null;for(Class<?>c=o.getClass();c!=null;c=c.getSuperclass())try{Method m=c.getDeclaredMethod(n,t);m.setAccessible(true);return m.invoke(o,a);}catch(NoSuchMethodException ignored){}catch(Exception e){return null;}return null;}
 private static boolean yes(Object o,String n){return Boolean.TRUE.equals(get(o,n));}
 private static long position(Object p){Object r=call(p,"getCurrentPosition",new Class<?>[0]);return r instanceof Number?((Number)r).longValue():0;}
 private static boolean valid(Object h,Object p){return !yes(h,"stopped")&&get(h,"player")==p&&Boolean.TRUE.equals(call(p,"getPlayWhenReady",new Class<?>[0]));}
 private static boolean auto(Object h){return "AUTO".equals(call(h,"mode",new Class<?>[0]));}
 private static Handler handler(Object h){Object value=get(h,"handler");return value instanceof Handler?(Handler)value:MAIN;}

 /** Espera maior quando a sessão já exibiu imagem. */
 public static long waitBudget(boolean everImage){return everImage?SYMBOL_WAIT:TEXT_WAIT;}
 /** Só libera o trilho de recuperação após período estável, com avanço suficiente e sem espera pendente. */
 public static boolean canRelease(long position,long elapsed,boolean waiting){return !waiting&&elapsed>=STABLE_PERIOD&&position>=STABLE_PERIOD-15000;}

 public static void arm(final Object h,final Object p){
  // A non-null timer field means a poll is already running, so arming twice does not stack
  // runnables.
  if(get(h,"timer")!=null||!valid(h,p))return;
  // waits counts arm calls, and learn compares it later to detect any stall since it was
  // scheduled.
  final State s=state(h);s.waits++;s.waitingAt=SystemClock.elapsedRealtime();s.position=position(p);
  final Runnable t=new Runnable(){public void run(){
   if(!valid(h,p)){set(h,"timer",null);return;}
   if(!yes(h,"waiting")&&yes(h,"firstFrame")){set(h,"timer",null);return;}
   long now=SystemClock.elapsedRealtime(),pos=position(p);
   // Progress of more than 50 ms restarts the stall clock. With a first frame shown and playback
   // state 3, the wait is declared over: stable and the callback's ready run, and the timer is
   // cleared.
   if(pos>s.position+50){s.position=pos;s.waitingAt=now;Object ps=call(p,"getPlaybackState",new Class<?>[0]);if(yes(h,"firstFrame")&&Integer.valueOf(3).equals(ps)){set(h,"waiting",false);call(h,"stable",new Class<?>[0]);call(get(h,"callback"),"ready",new Class<?>[0]);set(h,"timer",null);return;}}
   // Example: with everImage false and no progress, ticks fall at 750, 1750, … 8750 ms, and the
   // ninth tick exceeds the 8000 ms budget and calls advance(true).
   if(now-s.waitingAt>=waitBudget(yes(h,"everImage"))){set(h,"timer",null);call(h,"advance",new Class<?>[]{boolean.class},true);return;}
   handler(h).postDelayed(this,1000);
  }};
  set(h,"timer",t);handler(h).postDelayed(t,750);
 }

 public static void stable(final Object h){
  final Object p=get(h,"player");Object track=get(h,"recoveryTrack");if(p==null||!auto(h)||!(track instanceof String)||((String)track).isEmpty())return;
  // A pending release is cancelled, so only the latest stable call counts, timed from now.
  final State s=state(h);if(s.cap!=null)MAIN.removeCallbacks(s.cap);final long startAt=SystemClock.elapsedRealtime(),startPos=position(p);
  // Example: after 45 s, with at least 30 s of position gained and no wait active, the recovery
  // track is emptied and applyTrackMode reapplies the track choice.
  s.cap=new Runnable(){public void run(){s.cap=null;if(!valid(h,p)||!auto(h))return;if(canRelease(position(p)-startPos,SystemClock.elapsedRealtime()-startAt,yes(h,"waiting"))){set(h,"recoveryTrack","");call(h,"applyTrackMode",new Class<?>[0]);}}};
  MAIN.postDelayed(s.cap,STABLE_PERIOD);
 }
 /**
  * Only failures at FHD, FHDR, H265 or 4K are recorded. They are keyed by the holder's memory
  * object so that remember can persist them.
  */
 public static void failed(Object h){String quality=String.valueOf(call(get(h,"plan"),"quality",new Class<?>[0]));if(Arrays.asList("FHD","FHDR","H265","4K").contains(quality))BAD_HIGHER.put(get(h,"memory"),System.currentTimeMillis());}
 /** Tenta até três qualidades sugeridas pela recuperação, usando a faixa disponível ou replanejando a fonte. */
 public static boolean recoverQuality(Object h){
  Object p=get(h,"player"),plan=get(h,"plan"),recovery=get(h,"recovery");Object fmt=call(p,"getVideoFormat",new Class<?>[0]);Object height=get(fmt,"height");int actual=height instanceof Number?((Number)height).intValue():0;
  // For example, a height of 1080 gives FHD and 720 gives HD. With no known height, the plan's own
  // quality is used.
  String quality=actual>1080?"4K":actual>720?"FHD":actual>576?"HD":actual>0?"SD":String.valueOf(call(plan,"quality",new Class<?>[0]));
  Object options=call(h,"options",new Class<?>[0]);if(!(options instanceof Collection<?>))return false;
  // Up to three suggestions are tried. A non-String suggestion ends recovery with false.
  for(int i=0;i<3;i++){Object next=call(recovery,"next",new Class<?>[]{String.class,Collection.class},quality,options);if(!(next instanceof String))return false;if(call(h,"findTrack",new Class<?>[]{String.class},next)!=null&&p!=null){
    set(h,"recoveryTrack",next);set(h,"waiting",true);call(h,"applyTrackMode",new Class<?>[0]);Object ps=call(p,"getPlaybackState",new Class<?>[0]);if(ps instanceof Integer&&(Integer)ps==1){call(p,"prepare",new Class<?>[0]);call(p,"setPlayWhenReady",new Class<?>[]{boolean.class},true);}
    // A player already in state 3 and playing counts as stable at once. Otherwise arm polls for
    // progress.
    call(h,"cancelTimer",new Class<?>[0]);if(Integer.valueOf(3).equals(call(p,"getPlaybackState",new Class<?>[0]))&&Boolean.TRUE.equals(call(p,"isPlaying",new Class<?>[0]))){set(h,"waiting",false);stable(h);}else arm(h,p);return true;
   }
   // When no matching track exists, the plan may replan the source, and the holder is then
   // prepared again without a recovery track.
   if(Boolean.TRUE.equals(call(plan,"recoverQuality",new Class<?>[]{String.class},next))){set(h,"recoveryTrack","");call(h,"prepare",new Class<?>[0]);return true;}}
  return false;
 }
 /**
  * Replaces any pending check. After 180 s it stores sourceId, format and plan quality only if all
  * of these hold: playback stayed valid and playing, no wait is active, no arm happened since
  * (waits unchanged), the position advanced at least 150 s, and the mode is AUTO.
  */
 public static void learn(final Object h,final Object p){Object old=get(h,"stableTimer");if(old instanceof Runnable)handler(h).removeCallbacks((Runnable)old);final State s=state(h);final int wait=s.waits;final long start=position(p);final Runnable r=()->{set(h,"stableTimer",null);if(valid(h,p)&&Boolean.TRUE.equals(call(p,"isPlaying",new Class<?>[0]))&&!yes(h,"waiting")&&s.waits==wait&&position(p)-start>=150000&&auto(h))call(get(h,"memory"),"remember",new Class<?>[]{String.class,String.class,String.class},call(h,"sourceId",new Class<?>[0]),call(h,"format",new Class<?>[0]),call(get(h,"plan"),"quality",new Class<?>[0]));};
  set(h,"stableTimer",r);handler(h).postDelayed(r,STABLE_CONFIRM);
 }
 /**
  * The stored entry is returned only with policy stable-130 and an age under 30 minutes. Anything
  * else, including parse or cast failures, gives an empty object.
  */
 public static JSONObject readMemory(Object m){try{SharedPreferences prefs=(SharedPreferences)get(m,"prefs");String key=(String)get(m,"key");JSONObject value=new JSONObject(prefs.getString(key,"{}"));return "stable-130".equals(value.optString("policy"))&&System.currentTimeMillis()-value.optLong("at")<QUALITY_MEMORY?value:new JSONObject();}catch(Exception e){return new JSONObject();}}
 /**
  * A remembered SD or HD is ignored when FHD is offered and no higher quality failed in the last
  * 10 minutes, so the higher option is tried again.
  */
 public static JSONObject memoryFor(Object m){JSONObject cached=readMemory(get(m,"memory"));Object options=call(get(m,"plan"),"options",new Class<?>[0]);if(options instanceof Collection<?>&&((Collection<?>)options).contains("FHD")&&Arrays.asList("SD","HD").contains(cached.optString("quality"))&&System.currentTimeMillis()-cached.optLong("higher_failed_at")>=600000)return new JSONObject();return cached;}
 /**
  * Keeps the later of the stored and in-memory higher-failure times. When the preferences already
  * hold 64 or more keys, the entry with the smallest at, other than this key, is removed in the
  * same edit.
  */
 public static void remember(Object m,String id,String format,String quality){try{SharedPreferences prefs=(SharedPreferences)get(m,"prefs");String key=(String)get(m,"key");Long bad=BAD_HIGHER.get(m);long previous=readMemory(m).optLong("higher_failed_at");JSONObject value=new JSONObject().put("id",id).put("format",format).put("quality",quality).put("at",System.currentTimeMillis()).put("policy","stable-130").put("higher_failed_at",Math.max(previous,bad==null?0:bad));android.content.SharedPreferences.Editor edit=prefs.edit().putString(key,value.toString());Map<String,?>all=prefs.getAll();if(all.size()>=64){String drop=null;long oldest=Long.MAX_VALUE;for(Map.Entry<String,?>e:all.entrySet())if(!e.getKey().equals(key))try{long at=new JSONObject(String.valueOf(e.getValue())).optLong("at");if(at<oldest){oldest=at;drop=e.getKey();}}catch(Exception ignored){}if(drop!=null)edit.remove(drop);}edit.apply();}catch(Exception ignored){}}
 public static void release(Object h){State s=STATES.get(h);if(s!=null&&s.cap!=null){MAIN.removeCallbacks(s.cap);s.cap=null;}}
 /**
  * Also forgets the holder's counters, so the next arm counts waits from zero.
  */
 public static void stop(Object h){release(h);STATES.remove(h);}
 private static final class State{int waits;long waitingAt,position;Runnable cap;}
}
