/*
 * Restyles screens owned by other classes by reading their private fields by name through
 * reflection, then replacing backgrounds, sizes, colors and layout. settings builds a whole
 * preferences page inside the activity's body frame. channels and sports restyle panels that
 * already exist. channelCategory, channelRow, sportsLeague and sportsRow each take one list item
 * and style it from its adapter or holder state. All sizing goes through px, which depends on
 * orientation, and get returns null for any missing field, so most entry points stop early when
 * their root view is absent.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Restyles the settings, channel and sports screens into the premium look. */
public final class PremiumScreens {
 /**
  * Shared palette as opaque ARGB ints: page background, card fill, outline, mint accent, fill for
  * selected or playing items, main text and muted text.
  */
 static final int BG=0xff0b131f, CARD=0xff152634, LINE=0xff304b58, MINT=0xff91e5c2, ACTIVE=0xff1c493d, TEXT=0xfff0f5f7, MUTED=0xff9bb3c4;
 /** View tag key marking a sports row whose layout was already rebuilt. */
 static final int BUILT=2131719465;

 /**
  * Searches the runtime class first and then each superclass, so inherited private fields are
  * found too; the first class that declares the name wins. A null owner, a missing field or any
  * reflection failure returns null instead of throwing.
  */
 static Object get(Object owner,String name){if(owner==null)return null;for(Class<?> c=owner.getClass();c!=null;c=c.getSuperclass())try{Field f=c.getDeclaredField(name);f.setAccessible(true);return f.get(owner);}catch(Exception e){}return null;}
 /**
  * Unlike get, this looks only at methods declared on the runtime class itself, never on
  * superclasses, and only at methods with no arguments; any failure, including a null owner,
  * returns null.
  */
 static Object call(Object owner,String name){try{Method m=owner.getClass().getDeclaredMethod(name);m.setAccessible(true);return m.invoke(owner);}catch(Exception e){return null;}}
 /**
  * Portrait means taller than wide in raw display pixels, so a square display counts as landscape.
  */
 static boolean portrait(Context c){return c.getResources().getDisplayMetrics().heightPixels>c.getResources().getDisplayMetrics().widthPixels;}
 /**
  * In portrait, dp is multiplied by density and rounded half up, with a minimum of 1; for example
  * 14dp at density 2.0 gives (int)28.5 = 28. In landscape the value comes from Ui.px.
  */
 static int px(Context c,float d){return portrait(c)?Math.max(1,(int)(d*c.getResources().getDisplayMetrics().density+.5f)):Ui.px(c,d);}
 /**
  * A stroke color of 0 means no outline; otherwise the outline is px(1) wide but never thinner
  * than 1 pixel.
  */
 static GradientDrawable shape(Context c,int fill,int stroke,float r){GradientDrawable g=new GradientDrawable();g.setColor(fill);g.setCornerRadius(px(c,r));if(stroke!=0)g.setStroke(Math.max(1,px(c,1)),stroke);return g;}
 /**
  * StateListDrawable uses the first state that matches, so the empty default state must stay last.
  * Otherwise the focused and pressed highlights would never show.
  */
 static StateListDrawable card(Context c){StateListDrawable d=new StateListDrawable();d.addState(new int[]{android.R.attr.state_focused},shape(c,0xff244b40,MINT,14));d.addState(new int[]{android.R.attr.state_pressed},shape(c,0xff244b40,MINT,14));d.addState(new int[]{},shape(c,CARD,LINE,14));return d;}
 /**
  * The sp argument is converted through px and applied as a raw pixel size, so it scales the same
  * way as dp values. Font padding is off so that stacked labels sit close together.
  */
 static TextView text(Context c,String s,float sp,int color,boolean bold){TextView t=new TextView(c);t.setText(s);t.setTextColor(color);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(c,sp));if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);t.setIncludeFontPadding(false);return t;}
 /**
  * Rows center their children vertically; columns keep the default gravity.
  */
 static LinearLayout column(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.VERTICAL);return l;}static LinearLayout row(Context c){LinearLayout l=new LinearLayout(c);l.setOrientation(LinearLayout.HORIZONTAL);l.setGravity(Gravity.CENTER_VERTICAL);return l;}
 /**
  * take detaches a view from its current parent. add and weight call it first because addView
  * throws if the child already has a parent. Negative sizes pass through unchanged, so -1 and -2
  * stay MATCH_PARENT and WRAP_CONTENT. gap adds an empty spacer 1px wide and h dp tall.
  */
 static void pad(View v,int h,int verticalDp){v.setPadding(px(v.getContext(),h),px(v.getContext(),verticalDp),px(v.getContext(),h),px(v.getContext(),verticalDp));}static void take(View v){if(v!=null&&v.getParent() instanceof ViewGroup)((ViewGroup)v.getParent()).removeView(v);}static void add(LinearLayout p,View v,int w,int h){take(v);p.addView(v,new LinearLayout.LayoutParams(w<0?w:px(p.getContext(),w),h<0?h:px(p.getContext(),h)));}static void weight(LinearLayout p,View v,float w,int h){take(v);p.addView(v,new LinearLayout.LayoutParams(0,h<0?h:px(p.getContext(),h),w));}static void gap(LinearLayout p,int h){p.addView(new View(p.getContext()),new LinearLayout.LayoutParams(1,px(p.getContext(),h)));}
 /**
  * Accepts null because callers pass fields read through get, which may return null.
  */
 static void tune(TextView t,int sp,int color){if(t==null)return;t.setTextColor(color);t.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(t.getContext(),sp));}
 /**
  * Both minimum heights are cleared so the 7dp vertical padding alone sets the button's height.
  */
 static void button(Button b){b.setBackground(card(b.getContext()));b.setTextColor(TEXT);b.setAllCaps(false);b.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(b.getContext(),14));pad(b,12,7);b.setMinHeight(0);b.setMinimumHeight(0);}
 /**
  * Dividers become transparent 8dp gaps. The selector is a mint outline drawn on top, so focus
  * stays visible over each row's own background.
  */
 static void list(ListView l){l.setDivider(new ColorDrawable(0));l.setDividerHeight(px(l.getContext(),8));l.setSelector(shape(l.getContext(),0,MINT,13));l.setDrawSelectorOnTop(true);l.setCacheColorHint(0);l.setBackgroundColor(0);l.setPadding(px(l.getContext(),3),px(l.getContext(),3),px(l.getContext(),3),px(l.getContext(),3));}
 /**
  * Walks the whole tree and restyles every Button it finds; Button is tested before ViewGroup, so
  * a button's own children are not visited.
  */
 static void buttons(View v){if(v instanceof Button)button((Button)v);else if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)buttons(g.getChildAt(i));}}

 /**
  * Both null and empty values display as a dash.
  */
 static String str(Object o){return o==null||String.valueOf(o).isEmpty()?"—":String.valueOf(o);}

 /**
  * Does nothing when the activity has no body field. api and session may be null; each detail read
  * from them then shows a dash or the not-set wording.
  */
 public static void settings(final Activity a,LinkedHashMap<String,Runnable> actions){FrameLayout body=(FrameLayout)get(a,"body");if(body==null)return;Object api=get(a,"api"),session=get(api,"session");boolean p=portrait(a);body.removeAllViews();body.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff173c35,BG,BG}));
 // Left padding comes from Ninja.inset in landscape. Bottom padding is 76dp in portrait and 20dp
 // otherwise.
 LinearLayout page=column(a);page.setTag("premium-settings-screen");page.setPadding(p?px(a,16):Ninja.inset(a,100),px(a,24),px(a,24),px(a,p?76:20));body.addView(page,new FrameLayout.LayoutParams(-1,-1));
 // Fixed header: a small mint kicker above the large page title.
 add(page,text(a,"SEU APLICATIVO · DO SEU JEITO",10,MINT,true),-1,-2);gap(page,7);add(page,text(a,"Preferências",28,TEXT,true),-1,-2);gap(page,20);
 // Height 0 with weight 1 gives the grid all height left below the header. It is a column in
 // portrait and a row in landscape.
 LinearLayout grid=p?column(a):row(a);grid.setGravity(Gravity.TOP);page.addView(grid,new LinearLayout.LayoutParams(-1,0,1f));
 LinearLayout left=column(a);add(left,text(a,"Do seu jeito",17,TEXT,true),-1,-2);gap(left,14);
 // The letter-size entry goes in first, and the caller's actions keep their own order after it. If
 // a caller key equals that label, putAll replaces the action but the entry keeps first position.
 // The label shows the size as it was when the page was built.
 LinkedHashMap<String,Runnable> all=new LinkedHashMap<>();all.put("Tamanho das letras · "+LetterSize.label(a),new Runnable(){public void run(){LetterSize.choose(a,null);}});all.putAll(actions);
 // Each entry becomes a focusable, clickable card tagged with its index, so the letter-size card
 // is premium-setting-0. Labels starting with "Sair" get a reddish title. The subtitle from
 // description and the icon from Glyph are both chosen from the label text.
 int row=0;for(Map.Entry<String,Runnable> entry:all.entrySet()){final String label=entry.getKey();final Runnable action=entry.getValue();LinearLayout r=row(a);r.setTag("premium-setting-"+row);r.setContentDescription(label);r.setFocusable(true);r.setClickable(true);r.setBackground(card(a));pad(r,14,14);add(r,new Glyph(a,label),37,37);LinearLayout text=column(a);text.setPadding(px(a,13),0,px(a,8),0);add(text,text(a,label,15,label.startsWith("Sair")?0xffffb9b6:TEXT,true),-1,-2);gap(text,5);add(text,text(a,description(label),11,MUTED,false),-1,-2);weight(r,text,1,-2);add(r,text(a,"›",24,MUTED,false),18,-2);r.setOnClickListener(new View.OnClickListener(){public void onClick(View v){action.run();}});LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(-1,-2);rp.bottomMargin=px(a,10);left.addView(r,rp);row++;}

 // The account panel opens with a highlighted profile card that shows the session's profileName.
 LinearLayout right=column(a);pad(right,20,20);right.setTag("premium-account");right.setBackground(shape(a,0xff122130,LINE,20));add(right,text(a,"Seu acesso",17,TEXT,true),-1,-2);gap(right,16);LinearLayout profile=row(a);pad(profile,16,17);profile.setBackground(shape(a,0xff1b4537,0xff46735c,15));add(profile,new Glyph(a,"Perfil"),39,39);LinearLayout ptext=column(a);ptext.setPadding(px(a,13),0,0,0);add(ptext,text(a,"ACESSO VINCULADO",10,MINT,true),-1,-2);gap(ptext,5);add(ptext,text(a,str(get(session,"profileName")),21,TEXT,true),-1,-2);weight(profile,ptext,1,-2);add(right,profile,-1,-2);gap(right,14);
 // expires is treated as epoch seconds and used only when positive. The theme name comes from
 // ThemeOptions.name(Context) through reflection; any failure leaves the dash.
 long expires=get(session,"expires") instanceof Number?((Number)get(session,"expires")).longValue():0;long now=System.currentTimeMillis()/1000;String validity=expires>0?new SimpleDateFormat("dd/MM/yyyy HH:mm",Locale.getDefault()).format(new Date(expires*1000)):"Não informada";String theme="—";try{Class<?> o=Class.forName("com.rennozo.five.ThemeOptions");Method name=o.getDeclaredMethod("name",Context.class);name.setAccessible(true);theme=str(name.invoke(null,a));}catch(Exception ignored){}
 // Days remaining rounds up and never drops below zero. With 90000 seconds left, 90000/86400 ≈
 // 1.04 becomes 2; an expired session shows 0. The mac and code values come from no-argument
 // methods on api.
 String[][] details={{"Perfil",str(get(session,"profileName"))},{"Servidor",str(get(session,"serverName"))},{"Usuário",str(get(session,"user"))},{"Validade",validity},{"Dias restantes",expires>0?String.valueOf(Math.max(0,(long)Math.ceil((expires-now)/86400.0))):"Não informado"},{"MAC de ativação",str(call(api,"mac"))},{"Código",str(call(api,"deviceKey"))},{"Tema",theme},{"Versão do app","1.4.37"}};
 // Places details two per row with equal weights. With nine entries, the last row holds only the
 // version cell, which then spans the full width. Each value view is tagged premium-info- plus its
 // label.
 for(int i=0;i<details.length;i+=2){LinearLayout pair=row(a);pair.setGravity(Gravity.TOP);for(int c=i;c<Math.min(i+2,details.length);c++){LinearLayout cell=column(a);pad(cell,13,13);cell.setBackground(shape(a,0xff192d3b,LINE,12));add(cell,text(a,details[c][0],11,MUTED,false),-1,-2);gap(cell,7);TextView v=text(a,details[c][1],14,TEXT,true);v.setTag("premium-info-"+details[c][0]);add(cell,v,-1,-2);LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);if(c>i)lp.leftMargin=px(a,9);pair.addView(cell,lp);}add(right,pair,-1,-2);gap(right,9);}
 // The extra 10dp stacks with the 9dp gap left after the last pair.
 gap(right,10);add(right,text(a,"Seus favoritos e preferências acompanham o seu perfil.",11,MUTED,false),-1,-2);
 // Portrait puts account above settings inside one ScrollView. Landscape splits the width 46% to
 // settings and 54% to account, each in its own ScrollView. clipToPadding false lets content draw
 // into the 3dp padding.
 if(p){ScrollView ls=new ScrollView(a);LinearLayout merged=column(a);add(merged,right,-1,-2);gap(merged,22);add(merged,left,-1,-2);ls.addView(merged);add(grid,ls,-1,-1);}else{ScrollView ls=new ScrollView(a);ls.setClipToPadding(false);ls.setPadding(px(a,3),px(a,3),px(a,3),px(a,3));ls.addView(left);LinearLayout.LayoutParams leftLayout=new LinearLayout.LayoutParams(0,-1,.46f);leftLayout.rightMargin=px(a,24);grid.addView(ls,leftLayout);ScrollView rs=new ScrollView(a);rs.addView(right);grid.addView(rs,new LinearLayout.LayoutParams(0,-1,.54f));}
}
 /**
  * Checks lowercase substrings in a fixed order, and the first match wins. For example, a label
  * containing both "tema" and "acesso" gets the theme text. Labels with no match get a generic
  * line.
  */
 static String description(String l){String s=l.toLowerCase(Locale.ROOT);if(s.contains("letras"))return"Pequeno, médio ou grande para todo o aplicativo";if(s.contains("tema"))return"Escolha a aparência do aplicativo";if(s.contains("família")||s.contains("infantil")||s.contains("parental"))return"Perfis e proteção para toda a família";if(s.contains("atualiz")||s.contains("sincron"))return"Mantenha seus conteúdos atualizados";if(s.contains("esport")||s.contains("jogos"))return"Acompanhe seus jogos e transmissões";if(s.contains("diagn")||s.contains("suporte"))return"Informações e ajuda para seu aparelho";if(s.contains("acesso")||s.contains("mac"))return"Gerencie os dados do seu acesso";if(s.contains("sair"))return"Encerre o acesso neste aparelho";return"Personalize sua experiência";}

 /**
  * The panel is full screen width in portrait and 76% of it otherwise. In the header, a non-text
  * first child is set to 48dp wide. Buttons get 13px-scaled white text, and other text views
  * become the mint "Canais ao vivo" title.
  */
 public static void channels(Object s){LinearLayout d=(LinearLayout)get(s,"panel");if(d==null)return;Context c=d.getContext();boolean p=portrait(c);d.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff122434,BG}));pad(d,22,18);ViewGroup.LayoutParams dp=d.getLayoutParams();int sw=c.getResources().getDisplayMetrics().widthPixels;dp.width=p?sw:(int)(sw*.76);d.setLayoutParams(dp);if(d.getChildAt(0) instanceof LinearLayout){LinearLayout head=(LinearLayout)d.getChildAt(0);for(int i=0;i<head.getChildCount();i++){View h=head.getChildAt(i);if(i==0&&!(h instanceof TextView)){ViewGroup.LayoutParams hp=h.getLayoutParams();hp.width=px(c,48);h.setLayoutParams(hp);}if(h instanceof TextView){TextView t=(TextView)h;boolean b=h instanceof Button;tune(t,b?13:20,b?TEXT:MINT);if(!b)t.setText("Canais ao vivo");}}}
 // Sets heights by child position: 48dp header, 72dp search bar, a weighted filler at index 2 that
 // takes the remaining space, 44dp at index 3 and 28dp for later children. Only children with
 // LinearLayout params are changed.
 for(int i=0;i<d.getChildCount();i++){View v=d.getChildAt(i);ViewGroup.LayoutParams lp=v.getLayoutParams();if(lp instanceof LinearLayout.LayoutParams){LinearLayout.LayoutParams l=(LinearLayout.LayoutParams)lp;l.weight=i==2?1:0;l.height=i==2?0:px(c,i==0?48:i==1?72:i==3?44:28);v.setLayoutParams(l);}}
 // The search button takes 29% of the panel width set above.
 if(d.getChildCount()>1&&d.getChildAt(1) instanceof ViewGroup){ViewGroup search=(ViewGroup)d.getChildAt(1);Button f=(Button)get(s,"search");ViewGroup.LayoutParams fp=f.getLayoutParams();fp.width=(int)(dp.width*.29);f.setLayoutParams(fp);}
 // The groups list takes 34% of the panel width in portrait and 28% in landscape. If s is itself a
 // ViewGroup, its second child is hidden in portrait; in landscape it is shown 19% screen-width
 // wide at an 80% left margin.
 buttons(d);ListView gr=(ListView)get(s,"groups"),ch=(ListView)get(s,"list");list(gr);list(ch);gr.setBackground(shape(c,0xff101c29,0xff253b48,15));ViewGroup.LayoutParams grp=gr.getLayoutParams();grp.width=(int)(dp.width*(p?.34:.28));gr.setLayoutParams(grp);tune((TextView)get(s,"heading"),20,TEXT);tune((TextView)get(s,"count"),12,MUTED);tune((TextView)get(s,"note"),11,MUTED);if(s instanceof ViewGroup){ViewGroup r=(ViewGroup)s;if(r.getChildCount()>1){View rm=r.getChildAt(1);rm.setVisibility(p?View.GONE:View.VISIBLE);if(rm.getLayoutParams() instanceof FrameLayout.LayoutParams){FrameLayout.LayoutParams rp=(FrameLayout.LayoutParams)rm.getLayoutParams();rp.width=(int)(c.getResources().getDisplayMetrics().widthPixels*.19);rp.leftMargin=(int)(c.getResources().getDisplayMetrics().widthPixels*.80);rm.setLayoutParams(rp);}}}}

 /**
  * A category counts as selected when its tag equals "channel_category:" plus the owner's current
  * category, read through the adapter's outer instance. A null category is compared as the dash.
  * Text rows wrap to two lines inside a fixed 54dp height.
  */
 public static void channelCategory(View v,Object adapter){Context c=v.getContext();Object owner=get(adapter,"this$0");boolean selected=String.valueOf(v.getTag()).equals("channel_category:"+str(get(owner,"category")));v.setBackground(shape(c,selected?ACTIVE:CARD,selected?0xff6cbd9c:LINE,11));if(v instanceof TextView){TextView t=(TextView)v;tune(t,14,selected?TEXT:0xffb9c7d3);t.setSingleLine(false);t.setMaxLines(2);pad(t,12,8);v.setMinimumHeight(px(c,46));ViewGroup.LayoutParams lp=v.getLayoutParams();lp.height=px(c,54);v.setLayoutParams(lp);}}
 /**
  * A row counts as playing when its content description contains "assistindo agora". It then gets
  * the active fill, a green outline and lighter meta text. The logo is resized to 42x44dp and the
  * row to 80dp.
  */
 public static void channelRow(View v){Context c=v.getContext();boolean playing=String.valueOf(v.getContentDescription()).contains("assistindo agora");v.setBackground(shape(c,playing?ACTIVE:CARD,playing?0xff6cbd9c:LINE,14));pad(v,12,10);tune((TextView)get(v,"title"),16,TEXT);tune((TextView)get(v,"meta"),11,playing?0xffb8d9cb:MUTED);tune((TextView)get(v,"number"),12,MUTED);View logo=(View)get(v,"logo");if(logo!=null){ViewGroup.LayoutParams lp=logo.getLayoutParams();lp.width=px(c,42);lp.height=px(c,44);logo.setLayoutParams(lp);}ViewGroup.LayoutParams rp=v.getLayoutParams();if(rp!=null){rp.height=px(c,80);v.setLayoutParams(rp);}}
 /**
  * Draws a line icon on a 40x40 grid scaled to the view's actual size. It is excluded from
  * accessibility because the setting row already carries the label as its content description.
  */
 static final class Glyph extends View{final String t;final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Glyph(Context c,String s){super(c);t=s.toLowerCase(Locale.ROOT);setBackground(shape(c,0xff253e45,0,12));setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);canvas.save();canvas.scale(getWidth()/40f,getHeight()/40f);p.setColor(MINT);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.7f);p.setStrokeCap(Paint.Cap.ROUND);
 // Keywords are checked in order: a person for profile, family or access; a circular arrow for
 // update, sync or cache; a ball with five spokes for games or sports; otherwise a ring with eight
 // spokes.
 if(t.contains("perfil")||t.contains("família")||t.contains("acesso")){canvas.drawCircle(20,14,4,p);canvas.drawArc(new RectF(11,21,29,34),180,180,false,p);}
 else if(t.contains("atualiz")||t.contains("sincron")||t.contains("cache")){canvas.drawArc(new RectF(11,11,29,29),-40,290,false,p);canvas.drawLine(29,11,29,17,p);canvas.drawLine(29,11,23,11,p);}
 else if(t.contains("jog")||t.contains("esport")){canvas.drawCircle(20,20,10,p);canvas.drawCircle(20,20,4,p);for(int i=0;i<5;i++){double a=(Math.PI*2*i)/5;canvas.drawLine((float)(20+Math.cos(a)*4),(float)(20+Math.sin(a)*4),(float)(20+Math.cos(a)*10),(float)(20+Math.sin(a)*10),p);}}
 else{canvas.drawCircle(20,20,6,p);canvas.drawCircle(20,20,2,p);for(int i=0;i<8;i++){double a=(Math.PI*i)/4;canvas.drawLine((float)(20+Math.cos(a)*8),(float)(20+Math.sin(a)*8),(float)(20+Math.cos(a)*11),(float)(20+Math.sin(a)*11),p);}}
 // restore undoes the scale so the shared canvas is returned unchanged.
 canvas.restore();}}
 /**
  * Hides every child whose class name ends in $Pitch. It also hides the first child of rowsHost
  * when there is more than one child and that first child is not the rows list. Tabs are styled
  * last.
  */
 public static void sports(Object s){FrameLayout root=(FrameLayout)get(s,"screen");if(root==null)return;Context c=root.getContext();root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xff173c35,BG,BG}));for(int i=0;i<root.getChildCount();i++)if(root.getChildAt(i).getClass().getName().endsWith("$Pitch"))root.getChildAt(i).setVisibility(View.GONE);buttons(root);ListView lg=(ListView)get(s,"leagues"),rl=(ListView)get(s,"rows");list(lg);list(rl);LinearLayout rh=(LinearLayout)get(s,"rowsHost");if(rh!=null&&rh.getChildCount()>1&&rh.getChildAt(0)!=rl)rh.getChildAt(0).setVisibility(View.GONE);tune((TextView)get(s,"status"),12,MUTED);tune((TextView)get(s,"updated"),12,MUTED);sportsTabs(s);}
 /**
  * button() resets every tab first, so a tab selected earlier loses its highlight. A tab is active
  * only when types exists, has an entry at that index and that entry equals the current type.
  */
 public static void sportsTabs(Object s){Object o=get(s,"tabs");if(!(o instanceof Button[]))return;Button[] tabs=(Button[])o;Object types=get(s,"types");for(int i=0;i<tabs.length;i++){Button b=tabs[i];if(b==null)continue;button(b);boolean active=types instanceof String[]&&i<((String[])types).length&&((String[])types)[i].equals(get(s,"type"));if(active)b.setBackground(shape(b.getContext(),ACTIVE,0xff7bc5a6,12));}}
 public static void sportsLeague(View v,Object adapter){Object filter=get(get(adapter,"this$0"),"competition");boolean selected=false;if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)if(g.getChildAt(i) instanceof TextView){TextView t=(TextView)g.getChildAt(i);String value=t.getText().toString();selected=value.equals(filter)||(value.equals("Todos")&&"".equals(filter));tune(t,14,TEXT);t.setMaxLines(2);}}v.setBackground(shape(v.getContext(),selected?ACTIVE:CARD,selected?0xff7bc5a6:LINE,12));ViewGroup.LayoutParams lp=v.getLayoutParams();if(lp!=null){lp.height=px(v.getContext(),66);v.setLayoutParams(lp);}pad(v,12,8);}
 /**
  * The layout is rebuilt only on the first bind, while the BUILT tag is absent. That bind detaches
  * the holder's views and regroups them into a league header, a home–score–away middle band and a
  * channel footer. Later binds skip the rebuild and only refresh colors and sizes. A game whose
  * state is "live" gets a green outline and a mint clock.
  */
 public static void sportsRow(Object o){LinearLayout r=(LinearLayout)get(o,"root");if(r==null)return;Context c=r.getContext();JSONObject e=(JSONObject)get(o,"game");if(r.getTag(BUILT)==null){View league=(View)get(o,"league"),leagueLogo=(View)get(o,"leagueLogo"),date=(View)get(o,"date"),home=(View)get(o,"home"),away=(View)get(o,"away"),homeLogo=(View)get(o,"homeLogo"),awayLogo=(View)get(o,"awayLogo"),score=(View)get(o,"score"),clock=(View)get(o,"clock"),channels=(View)get(o,"channels");View[] channelLogos=(View[])get(o,"channelLogos");for(View v:new View[]{league,leagueLogo,date,home,away,homeLogo,awayLogo,score,clock,channels})take(v);if(channelLogos!=null)for(View v:channelLogos)take(v);r.removeAllViews();r.setOrientation(LinearLayout.VERTICAL);pad(r,18,14);r.setGravity(Gravity.TOP);r.setFocusable(false);r.setTag(BUILT,Boolean.TRUE);LinearLayout top=row(c);add(top,leagueLogo,24,24);league.setPadding(px(c,10),0,px(c,8),0);weight(top,league,1,-2);add(top,date,90,-2);add(r,top,-1,-2);gap(r,12);LinearLayout mid=row(c);LinearLayout hb=column(c),ab=column(c),sc=column(c);hb.setGravity(Gravity.CENTER);ab.setGravity(Gravity.CENTER);sc.setGravity(Gravity.CENTER);add(hb,homeLogo,42,42);gap(hb,7);add(hb,home,-1,-2);add(ab,awayLogo,42,42);gap(ab,7);add(ab,away,-1,-2);((TextView)home).setGravity(Gravity.CENTER);((TextView)away).setGravity(Gravity.CENTER);((TextView)home).setMaxLines(2);((TextView)away).setMaxLines(2);add(sc,score,-1,-2);gap(sc,5);add(sc,clock,-1,-2);((TextView)clock).setGravity(Gravity.CENTER);((TextView)score).setGravity(Gravity.CENTER);weight(mid,hb,1,-2);add(mid,sc,118,-2);weight(mid,ab,1,-2);add(r,mid,-1,-2);gap(r,12);LinearLayout bottom=row(c);if(channelLogos!=null)for(View v:channelLogos)add(bottom,v,23,23);channels.setPadding(px(c,8),0,px(c,7),0);weight(bottom,channels,1,-2);add(bottom,text(c,"Escolher canal  ›",11,MINT,true),-2,-2);add(r,bottom,-1,-2);r.setLayoutParams(new AbsListView.LayoutParams(-1,-2));}boolean show=e!=null&&"live".equals(e.optString("state"));r.setBackground(shape(c,CARD,show?0xff4c8a6d:LINE,17));tune((TextView)get(o,"league"),12,MUTED);tune((TextView)get(o,"date"),11,MUTED);tune((TextView)get(o,"home"),16,TEXT);tune((TextView)get(o,"away"),16,TEXT);tune((TextView)get(o,"score"),24,TEXT);tune((TextView)get(o,"clock"),11,show?MINT:MUTED);tune((TextView)get(o,"channels"),11,MUTED);r.setMinimumHeight(px(c,176));}
}
