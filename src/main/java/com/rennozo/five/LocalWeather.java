/*
 * Shows a weather line beside a screen's clock, fetched on a background thread and cached per
 * owner. attach builds the view and schedules a refresh every 30 minutes while it stays attached.
 * fetch serves a fresh cache entry, waits behind a request already pending for the same owner, or
 * starts a new one. clear bumps an epoch so that replies started earlier are dropped.
 */
package com.rennozo.five;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class LocalWeather{
 static final long VALID=30*60_000L;
 static final class Data{JSONObject value;long at;Data(JSONObject v){value=v;at=System.currentTimeMillis();}}
 /**
  * Insertion order lets fetch evict the owner cached earliest, which keeps at most four entries.
  */
 static final Map<String,Data> cache=new LinkedHashMap<>();
 /**
  * pending holds owners with a request in flight. cache, pending and epoch are changed only under
  * the cache lock.
  */
 static final Set<String> pending=new HashSet<>();static int epoch;
 /** Invalida apenas respostas ainda não aplicadas; visualizações já encerradas checam seu proprietário. */
 public static void clear(){synchronized(cache){cache.clear();pending.clear();epoch++;}}
 static String glyph(String key){if("sun".equals(key))return "☀";if("moon".equals(key))return "☾";if("rain".equals(key))return "☂";if("storm".equals(key))return "Ϟ";if("snow".equals(key))return "❄";return "☁";}
 /**
  * Example: a temperature_c of 21.6 shows as 22°C, and a stale entry adds a prefix before the
  * condition.
  */
 static void paint(TextView v,JSONObject d){if(d==null||!d.optBoolean("available")){v.setText("Clima indisponível");return;}String city=d.optString("city");v.setText(glyph(d.optString("icon"))+" "+Math.round(d.optDouble("temperature_c"))+"°C  "+city+"\n"+(d.optBoolean("stale")?"Última previsão · ":"")+d.optString("condition"));v.setContentDescription(v.getText()+". Localização aproximada pelo IP. "+d.optString("attribution"));}
 /**
  * A second caller for the same owner retries after 1 s while its view is attached. A reply whose
  * epoch no longer matches is discarded. Otherwise it is cached, the oldest entries beyond four
  * are evicted, and the view is painted only if the owner is still current and the view is
  * attached. A failed fetch caches an empty result, which paints as unavailable.
  */
 static void fetch(final Activity a,final Object api,final String owner,final TextView v){final int requestEpoch;synchronized(cache){Data cached=cache.get(owner);if(cached!=null&&System.currentTimeMillis()-cached.at<VALID){paint(v,cached.value);return;}if(pending.contains(owner)){v.postDelayed(new Runnable(){public void run(){if(v.getWindowToken()!=null)fetch(a,api,owner,v);}},1000);return;}pending.add(owner);requestEpoch=epoch;}new Thread(new Runnable(){public void run(){JSONObject result=new JSONObject();try{Object snapshot=SectionReady.invoke(api,"snapshot");Object data=SectionReady.invoke(snapshot,"data","weather",new String[0]);if(data instanceof JSONObject)result=(JSONObject)data;}catch(Exception ignored){}final JSONObject value=result;a.runOnUiThread(new Runnable(){public void run(){synchronized(cache){if(requestEpoch!=epoch)return;pending.remove(owner);cache.put(owner,new Data(value));while(cache.size()>4)cache.remove(cache.keySet().iterator().next());}if(owner.equals(SectionReady.owner(api))&&v.getWindowToken()!=null)paint(v,value);}});}},"five-local-weather").start();}
 /**
  * The view goes into the clock's grandparent FrameLayout, and its tag prevents a second copy. Off
  * phones the scale is min(width/1280, height/720), so 1920×1080 gives 1.5; phones use display
  * density. Phones enlarge the root to fit, while other screens narrow the brand views to leave
  * room. The refresh fetches only while the window has focus, and it stops once the view is
  * detached, the activity is finishing, or the owner changes. Any exception aborts silently.
  */
 public static void attach(Object ready){try{final Activity a=(Activity)SectionReady.field(ready,"activity");final Object api=SectionReady.field(ready,"api");TextView clock=(TextView)SectionReady.field(ready,"clock");if(!(clock!=null&&clock.getParent()instanceof ViewGroup))return;ViewGroup clockHost=(ViewGroup)clock.getParent();if(!(clockHost.getParent()instanceof FrameLayout))return;final FrameLayout root=(FrameLayout)clockHost.getParent();if(root.findViewWithTag("ninja-weather")!=null)return;final TextView w=new TextView(a);w.setTag("ninja-weather");boolean phone=Boolean.TRUE.equals(SectionReady.field(ready,"phone"));float scale=phone?a.getResources().getDisplayMetrics().density:Math.min(a.getResources().getDisplayMetrics().widthPixels/1280f,a.getResources().getDisplayMetrics().heightPixels/720f);w.setTextColor(0xffedf5f9);w.setTextSize(TypedValue.COMPLEX_UNIT_PX,13f*scale);w.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);w.setMaxLines(3);w.setPadding(Math.round(10*scale),0,Math.round(14*scale),0);FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(Math.round((phone?190:240)*scale),Math.round(58*scale*LetterSize.factor(a)),Gravity.TOP|Gravity.RIGHT);p.rightMargin=Math.round((phone?18:265)*scale);p.topMargin=Math.round((phone?82:12)*scale);root.addView(w,p);if(phone){ViewGroup.LayoutParams rootLayout=root.getLayoutParams();rootLayout.height=Math.max(rootLayout.height,Math.round((90+58*LetterSize.factor(a))*scale));root.setLayoutParams(rootLayout);}else for(String tag:new String[]{"ninja-brand-name","ninja-tagline"}){View brand=root.findViewWithTag(tag);if(brand!=null){ViewGroup.LayoutParams params=brand.getLayoutParams();params.width=Math.min(params.width,Math.max(Math.round(80*scale),a.getResources().getDisplayMetrics().widthPixels-Math.round(610*scale)));brand.setLayoutParams(params);}}final String owner=SectionReady.owner(api);Data cached;synchronized(cache){cached=cache.get(owner);}paint(w,cached==null?null:cached.value);w.setFocusable(true);w.setClickable(true);w.setOnClickListener(new View.OnClickListener(){public void onClick(View view){new PremiumDialogs.Builder(a).setTitle("Previsão do tempo").setMessage(w.getText()+"\n\nLocalização aproximada pelo IP.\nPrevisão: MET Norway (CC BY 4.0), com resumo em português.\nhttps://www.met.no/en\nhttps://creativecommons.org/licenses/by/4.0/\nLocalização: ipwho.is").setNegativeButton("Voltar",null).show();}});final Runnable refresh=new Runnable(){public void run(){if(w.getWindowToken()==null||a.isFinishing()||!owner.equals(SectionReady.owner(api)))return;if(a.hasWindowFocus())fetch(a,api,owner,w);w.postDelayed(this,VALID);}};w.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){public void onViewAttachedToWindow(View v){w.removeCallbacks(refresh);w.post(refresh);}public void onViewDetachedFromWindow(View v){w.removeCallbacks(refresh);}});w.post(refresh);}catch(Exception ignored){}}
}
