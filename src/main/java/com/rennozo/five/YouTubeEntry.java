/*
 * Adds a YouTube entry point to the host activity's screen and keeps it placed correctly as that
 * screen changes. install registers one global layout listener per window, and each layout pass
 * calls attach. attach reads the activity's fields and stored preferences, then does one of four
 * things: it puts a button on the side rail, appends one to the phone navigation bar, inserts a
 * card into the shortcut row or the home column, or removes entries that no longer apply. Every
 * entry calls open, which starts YouTubeActivity only when the session token is a 64-character
 * lowercase hex string. Entries carry string tags, so later passes find and reuse them instead of
 * adding duplicates.
 */
package com.rennozo.five;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public final class YouTubeEntry
{
    /**
     * Tag key on the decor view that marks a window whose layout listener is already registered.
     * Because of it, calling install again on the same activity adds no second listener.
     */
    private static final int BOUND=0x7e000138;

    // Размеры запасной плашки YouTube до масштабирования.
    private static final int NARROW=235;
    private static final int TALL=66;

    /**
     * The tag is checked and set before the listener is added, so at most one listener exists per
     * decor view. This class never removes it, so attach runs after every global layout of that
     * window.
     */
    public static void install(final Activity activity)
    {
        final View view=activity.getWindow().getDecorView();

        if(Boolean.TRUE.equals(view.getTag(BOUND)))
        {
            return;
        }

        view.setTag(BOUND,Boolean.TRUE);
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                attach(activity);
            }
        });
    }

    /**
     * attach uses this to decide whether the home card may exist. The activity must be in the
     * shell, with no detail item and no visible detail. Its current section must also be "Início",
     * or its atHome flag must be set.
     */
    static boolean home(Activity activity)
    {
        return Boolean.TRUE.equals(LoginNavigation.field(activity,"inShell"))&&
               LoginNavigation.field(activity,"detailItem")==null&&
               !Boolean.TRUE.equals(LoginNavigation.field(activity,"detailVisible"))&&
               ("Início".equals(LoginNavigation.field(activity,"current"))||
                Boolean.TRUE.equals(LoginNavigation.field(activity,"atHome")));
    }

    /**
     * The concrete activity class decides first. Only other activity classes read the stored
     * layout preference, which counts as "tv" when it was never written.
     */
    static boolean phone(Activity activity)
    {
        if(activity.getClass().getName().equals("com.rennozo.five.PhoneActivity"))
        {
            return true;
        }

        if(activity.getClass().getName().equals("com.rennozo.five.MainActivity"))
        {
            return false;
        }

        android.content.SharedPreferences preferences=activity.getSharedPreferences("five_options",Activity.MODE_PRIVATE);
        return "phone".equals(preferences.getString("layout","tv"));
    }

    /**
     * Phone layouts scale by width against 390 px. TV layouts take the smaller of the width ratio
     * to 1280 and the height ratio to 720, so content fits both ways, and never go below 0.45.
     * Example: 1920×1080 gives min(1.5, 1.5) = 1.5, and 480×320 gives max(0.45, min(0.375, 0.444))
     * = 0.45.
     */
    static float scale(Activity activity)
    {
        DisplayMetrics metrics=activity.getResources().getDisplayMetrics();
        float scale=phone(activity)?metrics.widthPixels/390f:
            Math.max(0.45f,Math.min(metrics.widthPixels/1280f,metrics.heightPixels/720f));
        return scale;
    }

    /**
     * Follows activity.api.session.token by reflection. If the token is missing or not exactly 64
     * lowercase hex characters, nothing is started and the click does nothing.
     */
    static void open(Activity activity)
    {
        Object api=LoginNavigation.field(activity,"api");
        Object session=LoginNavigation.field(api,"session");
        Object token=LoginNavigation.field(session,"token");

        if(token instanceof String&&((String)token).matches("[a-f0-9]{64}"))
        {
            Intent intent=new Intent(activity,YouTubeActivity.class);
            intent.putExtra("session_token",(String)token);
            // Looking up the viewer id is optional. Any reflection or invocation failure is
            // swallowed, and the intent is still sent without youtube_viewer. The viewer is
            // forwarded only when it is "main" or 16 lowercase hex characters.
            try
            {
                Class<?> owner=Class.forName("com.rennozo.five.Premium");
                Class<?> client=Class.forName("com.rennozo.five.ApiClient");
                Method method=owner.getDeclaredMethod(
                    "viewerId",Context.class,client);
                method.setAccessible(true);
                Object viewer=method.invoke(null,activity,api);

                if(viewer instanceof String&&((String)viewer).matches("(?:main|[a-f0-9]{16})"))
                {
                    intent.putExtra("youtube_viewer",(String)viewer);
                }
            }
            catch(Exception error)
            {
            }

            intent.putExtra("layout_mode",YouTubeDevice.television(activity)?"tv":"phone");
            activity.startActivity(intent);
        }
    }

    /**
     * Depth-first, pre-order search for the first ScrollView whose first child is a vertical
     * LinearLayout, returning that inner layout or null. A ScrollView that does not match is still
     * searched through the ViewGroup branch below, because ScrollView is a ViewGroup.
     */
    static LinearLayout column(View view)
    {
        if(view instanceof ScrollView)
        {
            ScrollView scroll=(ScrollView)view;

            if(scroll.getChildCount()>0&&scroll.getChildAt(0) instanceof LinearLayout)
            {
                LinearLayout child=(LinearLayout)scroll.getChildAt(0);

                if(child.getOrientation()==LinearLayout.VERTICAL)
                {
                    return child;
                }
            }
        }

        if(!(view instanceof ViewGroup))
        {
            return null;
        }

        ViewGroup group=(ViewGroup)view;

        for(int index=0;index<group.getChildCount();index++)
        {
            LinearLayout found=column(group.getChildAt(index));

            if(found!=null)
            {
                return found;
            }
        }

        return null;
    }

    /**
     * Fallback background for entries that have no source view to copy. StateListDrawable uses the
     * first state set that matches, so the empty default set must be added last. The focused and
     * pressed states get a 2 dp stroke, the default gets 1 dp, and all use 12 dp corners.
     */
    static Drawable background(Activity activity)
    {
        StateListDrawable result=new StateListDrawable();
        float density=activity.getResources().getDisplayMetrics().density;
        int[] states={android.R.attr.state_focused,android.R.attr.state_pressed,0};

        for(int state:states)
        {
            GradientDrawable drawable=new GradientDrawable();
            drawable.setColor(state==0?0xff221419:0xff702934);
            drawable.setCornerRadius(12*density);
            drawable.setStroke((int)((state==0?1:2)*density),
                state==0?0xff75323a:0xffffb1b7);
            result.addState(state==0?new int[0]:new int[]{state},drawable);
        }

        return result;
    }

    /**
     * Collects every TextView in pre-order, including the root itself. Buttons are TextView
     * subclasses, so they are collected too. card styles its title and subtitle from the first two
     * found.
     */
    static void texts(View view,List<TextView> result)
    {
        if(view instanceof TextView)
        {
            result.add((TextView)view);
        }

        if(view instanceof ViewGroup)
        {
            ViewGroup group=(ViewGroup)view;

            for(int index=0;index<group.getChildCount();index++)
            {
                texts(group.getChildAt(index),result);
            }
        }
    }

    /**
     * Returns the numeric "base" field of the object stored under this tag key when there is one,
     * and otherwise the current text size. Both values are in pixels, which is why card applies
     * them with COMPLEX_UNIT_PX.
     */
    static float baseSize(TextView text)
    {
        Object size=LoginNavigation.field(text.getTag(0x7e000135),"base");
        return size instanceof Number?((Number)size).floatValue():text.getTextSize();
    }

    /**
     * Clones the source background through its constant state and mutates the clone. State changes
     * on the new entry therefore do not change the drawable of the view it was copied from. It
     * falls back to background(activity) when the source is null, has no background, or cannot be
     * cloned.
     */
    static Drawable copyBackground(View source,Activity activity)
    {
        Drawable background=source==null?null:source.getBackground();

        if(background!=null&&background.getConstantState()!=null)
        {
            return background.getConstantState().newDrawable().mutate();
        }

        return background(activity);
    }

    /**
     * Fills its bounds with a rounded rectangle whose corner radius is 23% of the height. On top
     * it draws a white triangle spanning 42% to 72% of the width and 25% to 75% of the height.
     * Example: 27×20 bounds give a radius of 4.6 and a triangle from x 11.34 to 19.44.
     */
    final static class PlayMark extends Drawable
    {
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|
            Paint.FILTER_BITMAP_FLAG);

        @Override
        public void draw(Canvas canvas)
        {
            RectF rect=new RectF(getBounds());
            paint.setColor(0xffff0033);
            canvas.drawRoundRect(rect,rect.height()*0.23f,rect.height()*0.23f,paint);
            Path path=new Path();
            path.moveTo(rect.left+rect.width()*0.42f,rect.top+rect.height()*0.25f);
            path.lineTo(rect.left+rect.width()*0.42f,rect.top+rect.height()*0.75f);
            path.lineTo(rect.left+rect.width()*0.72f,rect.centerY());
            path.close();
            paint.setColor(Color.WHITE);
            canvas.drawPath(path,paint);
        }

        @Override public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter)
        {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Rail icon: a PlayMark with the word "YouTube" centred below it. mode chooses a letter-size
     * factor: 2 gives 1.28, 1 gives 1.14, and any other value gives 1.
     */
    final static class RailMark extends Drawable
    {
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|
            Paint.FILTER_BITMAP_FLAG);
        final float scale;
        final float letters;

        RailMark(float scale,int mode)
        {
            this.scale=scale;
            this.letters=mode==2?1.28f:mode==1?1.14f:1f;
        }

        @Override public void draw(Canvas canvas)
        {
            Rect bounds=getBounds();
            float centerX=bounds.exactCenterX();
            // The mark is as wide as half the bounds width or 70% of the height, whichever is
            // smaller. It is drawn 0.7 times as tall as it is wide, starting 2·scale below the
            // top.
            float play=Math.min(bounds.width()*0.5f,
                bounds.height()*0.7f);
            float top=bounds.top+scale*2f;
            PlayMark mark=new PlayMark();
            mark.setBounds(Math.round(centerX-play/2f),Math.round(top),
                Math.round(centerX+play/2f),Math.round(top+play*0.7f));
            mark.draw(canvas);
            paint.setColor(0xffeeeeee);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT,Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(scale*9f*letters);
            float width=bounds.width()-scale*4f;

            // Shrinks the text in proportion so the word fits within the width minus 4·scale.
            // Example: at scale 1 and mode 0 the size is 9 px. If the word measures 50 px but only
            // 40 px are free, the size becomes 9×40/50 = 7.2 px.
            if(paint.measureText("YouTube")>width)
            {
                paint.setTextSize(paint.getTextSize()*width/
                    paint.measureText("YouTube"));
            }

            // The baseline sits 12·scale below the mark but never lower than 2·scale above the
            // bottom of the bounds.
            canvas.drawText("YouTube",centerX,Math.min(bounds.bottom-scale*2f,
                top+play*0.7f+scale*12f),paint);
        }

        @Override public void setAlpha(int alpha)
        {
            paint.setAlpha(alpha);
        }

        @Override public void setColorFilter(ColorFilter filter)
        {
            paint.setColorFilter(filter);
        }

        @Override public int getOpacity()
        {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * The intrinsic size is 60×44 scale units. rail sets the entry width to the same 60·scale.
         */
        @Override public int getIntrinsicWidth()
        {
            return Math.round(scale*60f);
        }

        @Override public int getIntrinsicHeight()
        {
            return Math.round(scale*44f);
        }
    }

    /**
     * Builds the clickable shortcut card. attach finds it again later by its "youtube-test-entry"
     * tag. Given a textSource, the card copies its background, the colour and base size of its
     * first two TextViews, and its up and down focus targets, so it matches its neighbours.
     * Without a source it uses sizes of 16 and 10 times scale. Example: at scale 1.5 the padding
     * is 15, the badge is 51×51, the mark is 41×30 and the right margin is 17.
     */
    static LinearLayout card(final Activity activity,View textSource,float scale)
    {
        LinearLayout card=new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setTag("youtube-test-entry");
        // A generated id lets fitNinja link left and right focus to this card by id.
        card.setId(View.generateViewId());
        card.setFocusable(true);
        card.setClickable(true);
        card.setContentDescription("YouTube. Vídeos e buscas.");
        card.setBackground(copyBackground(textSource,activity));
        int pad=Math.round(10*scale);
        card.setPadding(pad,0,pad,0);
        card.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                open(activity);
            }
        });

        FrameLayout badge=new FrameLayout(activity);
        ImageView play=new ImageView(activity);
        play.setImageDrawable(new PlayMark());
        badge.addView(play,new FrameLayout.LayoutParams(
            Math.round(27*scale),Math.round(20*scale),Gravity.CENTER));
        LinearLayout.LayoutParams badgeParams=new LinearLayout.LayoutParams(
            Math.round(34*scale),Math.round(34*scale));
        badgeParams.rightMargin=Math.round(11*scale);
        card.addView(badge,badgeParams);

        ArrayList<TextView> labels=new ArrayList<TextView>();

        if(textSource!=null)
        {
            texts(textSource,labels);
        }

        LinearLayout text=new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        final TextView title=new TextView(activity);
        final TextView subtitle=new TextView(activity);
        title.setText("YouTube");
        title.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
        title.setTextColor(labels.size()>0?labels.get(0).getCurrentTextColor():0xfff4f4f4);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,labels.size()>0?
            baseSize(labels.get(0)):16*scale);
        subtitle.setText("Vídeos e buscas");
        subtitle.setTextColor(labels.size()>1?labels.get(1).getCurrentTextColor():0xffaaaaaa);
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,labels.size()>1?
            baseSize(labels.get(1)):10*scale);

        for(TextView label:new TextView[]{title,subtitle})
        {
            label.setIncludeFontPadding(false);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(label,new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // Zero width with weight 1 gives the text column all the width the badge leaves.
        // Single-line labels then end in an ellipsis rather than wrapping.
        card.addView(text,new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT,1));

        if(textSource!=null)
        {
            card.setNextFocusUpId(textSource.getNextFocusUpId());
            card.setNextFocusDownId(textSource.getNextFocusDownId());
        }

        return card;
    }

    /**
     * Reads the Ninja.HOMES map, keyed by activity, whose value is either a host or a
     * WeakReference to one. The card is inserted into that host's shortcuts list at position,
     * limited to the list size, and only if the list does not already hold it. Any failure is
     * ignored, so the card still shows but stays out of that list.
     */
    @SuppressWarnings("unchecked")
    static void registerShortcut(Activity activity,View entry,int position)
    {
        try
        {
            Class<?> ninja=Class.forName("com.rennozo.five.Ninja");
            Field field=ninja.getDeclaredField("HOMES");
            field.setAccessible(true);
            Object home=((java.util.Map<Object,Object>)field.get(null)).get(activity);
            Object hostObject=home instanceof WeakReference?
                ((WeakReference<?>)home).get():home;
            Object shortcuts=LoginNavigation.field(hostObject,"shortcuts");

            if(shortcuts instanceof List&&!((List<?>)shortcuts).contains(entry))
            {
                ((List<View>)shortcuts).add(Math.min(position,
                    ((List<?>)shortcuts).size()),entry);
            }
        }
        catch(Exception error)
        {
        }
    }

    /**
     * Gives every row item the first item's height and a gap of 14·scale, with no gap after the
     * last item. On TV all items also get an equal width that fills the scroll view's inner width,
     * with a minimum of 150·scale. Phones keep the first item's width. Example: TV at scale 1 with
     * an inner width of 1200 and 5 items gives (1200 − 4×14)/5 = 228 px each.
     */
    static void fitNinja(Activity activity,HorizontalScrollView scroll,
                         LinearLayout row)
    {
        // An empty row returns here, before the width calculation would divide by a child count of
        // zero.
        if(row.getChildCount()<1)
        {
            return;
        }

        LinearLayout.LayoutParams current=(LinearLayout.LayoutParams)
            row.getChildAt(0).getLayoutParams();
        int height=current.height;
        int gap=Math.round(14*scale(activity));
        // Before the first layout the scroll view's width is still 0, so the screen width is used
        // instead.
        int parent=scroll.getWidth()>0?scroll.getWidth():
            activity.getResources().getDisplayMetrics().widthPixels;
        int available=parent-(scroll.getPaddingLeft()+scroll.getPaddingRight());
        int width=phone(activity)?current.width:Math.max(Math.round(150*scale(activity)),
            (available-(row.getChildCount()-1)*gap)/row.getChildCount());

        for(int index=0;index<row.getChildCount();index++)
        {
            View item=row.getChildAt(index);
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)
                item.getLayoutParams();
            int right=index<row.getChildCount()-1?gap:0;

            // setLayoutParams requests another layout. Applying it only when a value changed keeps
            // this method, which runs from the global layout listener, from starting a new pass
            // every time.
            if(params.width!=width||params.height!=height||params.rightMargin!=right)
            {
                params.width=width;
                params.height=height;
                params.rightMargin=right;
                item.setLayoutParams(params);
            }

            // Links each item's left and right focus to its neighbours by id, so D-pad movement
            // follows the row order, including the inserted card.
            if(index>0)
            {
                item.setNextFocusLeftId(row.getChildAt(index-1).getId());
            }

            if(index<row.getChildCount()-1)
            {
                item.setNextFocusRightId(row.getChildAt(index+1).getId());
            }
        }
    }

    /**
     * Does nothing for null or for a view without a ViewGroup parent. That lets attach call it on
     * the result of findViewWithTag without checking first.
     */
    static void remove(View view)
    {
        if(view!=null&&view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup)view.getParent()).removeView(view);
        }
    }

    /**
     * Makes sure navButtons holds a YouTube button that is a child of this rail. It recreates the
     * button when it is missing or attached elsewhere, and stores it in the map so the next pass
     * finds it. The new button starts at 1×1 px and gets its real size in the loop below.
     */
    static void rail(final Activity activity,FrameLayout rail)
    {
        Object value=LoginNavigation.field(activity,"navButtons");

        if(!(value instanceof Map))
        {
            return;
        }

        @SuppressWarnings("unchecked")
        Map<String,ImageButton> buttons=(Map<String,ImageButton>)value;
        ImageButton entry=buttons.get("YouTube");

        if(entry==null||entry.getParent()!=rail)
        {
            remove(entry);
            entry=new ImageButton(activity);
            entry.setTag("youtube-nav-entry");
            entry.setId(View.generateViewId());
            entry.setFocusable(true);
            entry.setClickable(true);
            entry.setContentDescription("YouTube");
            entry.setPadding(0,0,0,0);
            entry.setBackground(copyBackground(buttons.get("Início"),activity));
            entry.setScaleType(ImageView.ScaleType.FIT_CENTER);
            entry.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    open(activity);
                }
            });
            rail.addView(entry,new FrameLayout.LayoutParams(1,1));
            buttons.put("YouTube",entry);
        }

        // The icon is rebuilt only when the scale or the letter mode changes. The pair string, for
        // example "1.5:2", is cached in a view tag and compared on each pass.
        float densityScale=scale(activity);
        android.content.SharedPreferences prefs=activity.getSharedPreferences("five-reading",Activity.MODE_PRIVATE);
        int mode=prefs.getInt("letters",0);
        Object key=entry.getTag(0x7e000139);
        String pair=densityScale+":"+mode;

        if(!pair.equals(key))
        {
            entry.setImageDrawable(new RailMark(densityScale,mode));
            entry.setTag(0x7e000139,pair);
        }

        // Gathers the other buttons that belong to this rail and sorts them by top margin, which
        // gives their on-screen order.
        java.util.ArrayList<ImageButton> items=new java.util.ArrayList<ImageButton>();

        for(java.util.Map.Entry<String,ImageButton> item:buttons.entrySet())
        {
            if(!"YouTube".equals(item.getKey())&&item.getValue().getParent()==rail)
            {
                items.add(item.getValue());
            }
        }

        Collections.sort(items,new Comparator<ImageButton>()
        {
            @Override
            public int compare(ImageButton left,ImageButton right)
            {
                FrameLayout.LayoutParams p1=(FrameLayout.LayoutParams)left.getLayoutParams();
                FrameLayout.LayoutParams p2=(FrameLayout.LayoutParams)right.getLayoutParams();
                return p1.topMargin-p2.topMargin;
            }
        });

        // At least two buttons are needed to measure the spacing the entry will copy.
        if(items.size()<2)
        {
            return;
        }

        ImageButton settings=buttons.get("Ajustes");
        // The entry goes just before "Ajustes" when that button is on the rail. Otherwise it goes
        // at the end, including when indexOf returns -1 because settings is in the map but not on
        // the rail.
        int index=settings!=null?items.indexOf(settings):items.size();
        // A trailing entry takes the slot one spacing step below the last button.
        FrameLayout.LayoutParams tail=(FrameLayout.LayoutParams)items.get(items.size()-1).getLayoutParams();
        // Example: a last button at 400 and the one before it at 320 put the trailing slot at 480.
        int below=tail.topMargin*2-((FrameLayout.LayoutParams)items.get(items.size()-2).getLayoutParams()).topMargin;
        items.add(index<0?items.size():index,entry);
        FrameLayout.LayoutParams first=(FrameLayout.LayoutParams)items.get(0).getLayoutParams();
        FrameLayout.LayoutParams last=(FrameLayout.LayoutParams)items.get(items.size()-1).getLayoutParams();
        int start=first.topMargin;
        // The even spread ends at that trailing slot only when the entry ended up last. Otherwise
        // it ends at the last button's own top.
        int finish=items.get(items.size()-1)==entry?below:last.topMargin;
        // Every rail item, including the entry, takes the first button's height.
        int height=first.height;
        boolean original="original".equals(activity.getSharedPreferences("five_options",Activity.MODE_PRIVATE).getString("theme","cinema"));

        for(index=0;index<items.size();index++)
        {
            ImageButton item=items.get(index);
            FrameLayout.LayoutParams params=(FrameLayout.LayoutParams)item.getLayoutParams();
            int top=params.topMargin;
            int width=params.width;
            int side=params.leftMargin;

            // The "original" theme spreads all items evenly from start to finish. Example: start
            // 100, finish 400 and 4 items give tops of 100, 200, 300 and 400.
            if(original)
            {
                top=start+Math.round((float)((finish-start)*index)/(items.size()-1));
            }
            else if(item==entry)
            {
                FrameLayout.LayoutParams before=(FrameLayout.LayoutParams)
                    items.get(Math.max(0,index-1)).getLayoutParams();
                FrameLayout.LayoutParams after=(FrameLayout.LayoutParams)
                    items.get(Math.min(items.size()-1,index+1)).getLayoutParams();
                // Other themes leave the other buttons in place and centre the entry in the gap
                // around it. For example, a button above at 300 with height 60, a button below at
                // 440, and height 60 give 370, leaving 10 px on each side. A last entry goes one
                // step below the button above.
                top=index+1<items.size()?(before.topMargin+before.height+after.topMargin-height)/2:below;
            }

            // Only the entry gets a fixed width of 60·scale and a left margin of 8·scale. Every
            // other button keeps its own width and margin.
            if(item==entry)
            {
                width=Math.round(60*densityScale);
                side=Math.round(8*densityScale);
            }

            // As in fitNinja, layout params are reapplied only on a change, so the layout listener
            // does not keep requesting new passes.
            if(params.topMargin!=top||params.width!=width||params.height!=height||params.leftMargin!=side)
            {
                params.topMargin=top;
                params.width=width;
                params.height=height;
                params.leftMargin=side;
                item.setLayoutParams(params);
            }

            // Chains up and down focus through the sorted list. The first and last items get NO_ID
            // at their open end.
            item.setNextFocusUpId(index>0?items.get(index-1).getId():View.NO_ID);
            item.setNextFocusDownId(index+1<items.size()?items.get(index+1).getId():View.NO_ID);
        }
    }

    /**
     * Adds one YouTube button to the phone navigation bar unless one tagged "youtube-phone-entry"
     * is already there. Zero width with weight 1 makes it share the bar width with other weighted
     * siblings. Its background is copied from the bar's first child, and setTextSize(10) is in sp.
     */
    static void phoneNav(final Activity activity,LinearLayout navigation)
    {
        if(navigation.findViewWithTag("youtube-phone-entry")!=null)
        {
            return;
        }

        final Button entry=new Button(activity);
        entry.setTag("youtube-phone-entry");
        entry.setId(View.generateViewId());
        entry.setText("YouTube");
        entry.setSingleLine(true);
        entry.setPadding(2,0,2,0);
        entry.setMinWidth(0);
        entry.setTextSize(10);
        entry.setTextColor(0xffeeeeee);
        entry.setContentDescription("YouTube");
        entry.setBackground(copyBackground(navigation.getChildCount()>0?
            navigation.getChildAt(0):null,activity));
        entry.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                open(activity);
            }
        });
        navigation.addView(entry,new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.MATCH_PARENT,1));
    }

    /**
     * Chooses one placement per pass, checked in this order. The flix26 theme off phone removes
     * the body entries and stops. A shell without a side theme whose navigation is a FrameLayout
     * uses the rail. A phone shell with a LinearLayout nav uses the bottom bar. Everything else
     * falls through to the home card. Each early branch first removes the body card and lane, so
     * only one form of the entry remains.
     */
    public static void attach(Activity activity)
    {
        Object bodyValue=LoginNavigation.field(activity,"body");

        if(!(bodyValue instanceof FrameLayout))
        {
            return;
        }

        FrameLayout body=(FrameLayout)bodyValue;
        boolean shell=Boolean.TRUE.equals(LoginNavigation.field(activity,"inShell"));
        android.content.SharedPreferences prefs=activity.getSharedPreferences("five_options",Activity.MODE_PRIVATE);
        String theme=prefs.getString("theme","cinema");

        if("flix26".equals(theme)&&!phone(activity))
        {
            remove(body.findViewWithTag("youtube-test-entry"));
            remove(body.findViewWithTag("youtube-compact-lane"));
            return;
        }

        // This runs on every path past the flix26 check, before any YouTube placement is chosen.
        FlixNinjaEntry.attach(activity,body);

        boolean side=("ninja".equals(theme)||"dream".equals(theme));
        Object navigation=LoginNavigation.field(activity,"navigation");

        if(shell&&!side&&navigation instanceof FrameLayout)
        {
            remove(body.findViewWithTag("youtube-test-entry"));
            remove(body.findViewWithTag("youtube-compact-lane"));
            rail(activity,(FrameLayout)navigation);
            return;
        }

        if(shell&&phone(activity)&&LoginNavigation.field(activity,"nav") instanceof LinearLayout)
        {
            remove(body.findViewWithTag("youtube-test-entry"));
            remove(body.findViewWithTag("youtube-compact-lane"));
            phoneNav(activity,(LinearLayout)LoginNavigation.field(activity,"nav"));
            return;
        }

        // The body paths below do not use the rail, so a rail button left from an earlier pass is
        // detached. It stays in navButtons, and rail recreates it later because its parent no
        // longer matches.
        if(navigation instanceof ViewGroup)
        {
            remove(((ViewGroup)navigation).findViewWithTag("youtube-nav-entry"));
        }

        if(!home(activity))
        {
            remove(body.findViewWithTag("youtube-test-entry"));
            remove(body.findViewWithTag("youtube-compact-lane"));
            return;
        }

        // An empty body gives nothing to anchor to yet. A later layout pass tries again.
        if(body.getChildCount()==0)
        {
            return;
        }

        View entry=body.findViewWithTag("youtube-test-entry");
        View shortcuts=body.findViewWithTag("ninja-shortcuts");

        if(shortcuts instanceof HorizontalScrollView)
        {
            HorizontalScrollView scroll=(HorizontalScrollView)shortcuts;

            if(scroll.getChildCount()>0&&scroll.getChildAt(0) instanceof LinearLayout)
            {
                // The Ninja shortcut row is used as the host, with its first child as the template
                // for size, background and text style.
                LinearLayout row=(LinearLayout)scroll.getChildAt(0);

                // With no children there is no template to copy, so nothing is added.
                if(row.getChildCount()==0)
                {
                    return;
                }

                // The card is inserted at index 4, or index 5 when a kids tile is present, limited
                // to the current child count. Example: a row of 3 children puts it at index 3, the
                // end.
                if(entry==null||entry.getParent()!=row)
                {
                    remove(entry);
                    View textSource=row.getChildAt(0);
                    LinearLayout.LayoutParams sourceParams=(LinearLayout.LayoutParams)textSource.getLayoutParams();

                    LinearLayout fresh=card(activity,textSource,scale(activity));
                    // С детской плиткой YouTube встаёт на одну позицию правее.
                    int position=Math.min(row.findViewWithTag("kids-home-entry")!=null?5:4,row.getChildCount());
                    row.addView(fresh,position,new LinearLayout.LayoutParams(
                        sourceParams.width,sourceParams.height));
                    registerShortcut(activity,fresh,position);
                }

                // This runs even when the card already exists, so widths and focus links follow
                // changes to the scroll view's size or the row's contents.
                fitNinja(activity,scroll,row);

                return;
            }
        }

        // Without a shortcut row, any existing card in the body is left exactly as it is.
        if(entry!=null)
        {
            return;
        }

        // The compact card has a fixed scaled size. Example: scale 0.75 gives round(176.25) ×
        // round(49.5) = 176×50 px.
        LinearLayout fresh=card(activity,null,scale(activity));
        int width=Math.round(scale(activity)*NARROW);
        int height=Math.round(scale(activity)*TALL);
        LinearLayout column=column(body);

        // The card goes into a padded lane at index 1 of the first vertical scroll column, or
        // index 0 if that column is empty. When no such column exists, it is pinned to the body's
        // bottom-right corner with margins of 20 and 18 times scale.
        if(column!=null)
        {
            LinearLayout lane=new LinearLayout(activity);
            lane.setTag("youtube-compact-lane");
            lane.setPadding(Math.round(scale(activity)*16f),Math.round(scale(activity)*10f),
                Math.round(scale(activity)*16f),Math.round(scale(activity)*10f));
            lane.addView(fresh,new LinearLayout.LayoutParams(width,height));
            column.addView(lane,Math.min(1,column.getChildCount()),new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        else
        {
            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(width,height,
                Gravity.RIGHT|Gravity.BOTTOM);
            params.rightMargin=Math.round(scale(activity)*20f);
            params.bottomMargin=Math.round(scale(activity)*18f);
            body.addView(fresh,params);
        }
    }
}
