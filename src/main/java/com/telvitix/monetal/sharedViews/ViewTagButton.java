/*
 * Draws a rounded, colored chip for a Tag, with an optional icon and a corner mark for group tags.
 * It is used both for tags and for sync devices. setTag does the work: it inflates the layout if
 * needed, looks up the child views, and picks the icon and background color from the tag's kind.
 * It also installs a touch listener that lightens the color while the chip is pressed. Buttons
 * compare by tag name, so sorted lists come out in name order.
 */
package com.telvitix.monetal.sharedViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Tag;
import com.telvitix.monetal.TransactionType;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.models.Singleton;

public class ViewTagButton extends LinearLayout implements Comparable<ViewTagButton>{
    public Tag tag;
    public LinearLayout container;
    public boolean isGroupTag;
    boolean isInited=false;
    int tagColor;
    Singleton ms;
    TextView textView;
    ImageView corner;
    ImageView icon;


    /**
     * This constructor inflates nothing; the layout and child views appear only once setTag is
     * called.
     */
    public ViewTagButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public ViewTagButton(Context context, Tag tag) {
        super(context);
        // Inflating here sets isInited, so the setTag call below skips a second inflate.
        init();
        isGroupTag=false;
        ms = Singleton.getInstance(getContext());
        findControls();
        setTag(tag);
    }

    public void findControls(){
        container=findViewById(R.id.container);
        textView=findViewById(R.id.centerText);
        corner=findViewById(R.id.corner);
        icon=findViewById(R.id.imgPerson);
    }

    void setTouchListener(){
        // Every branch returns false, so the touch is never consumed and click listeners still
        // fire.
        this.setOnTouchListener((v,event) -> {
            switch (event.getAction()){
                //lighter color after press
                case MotionEvent.ACTION_DOWN:{
                    int lighterTagColor=MyStyle.lighterColor(tagColor);
                    setColor(lighterTagColor);
                    return false;
                }
                //set original color if button was pressed and released
                case MotionEvent.ACTION_UP:{
                    setColor(tagColor);
                }

                //take back original color if button was pressed but wasn't released
                case MotionEvent.ACTION_CANCEL:{
                    setColor(tagColor);
                }
            }
            return false;
        });
    }

    /**
     * This overloads View.setTag(Object), so a call with an argument typed as Tag runs this full
     * setup rather than just storing the object.
     */
    public void setTag(Tag tag){
        if(!isInited)
            init();
        ms=Singleton.getInstance(getContext());
        findControls();
        if(tag==null)
            tag=new Tag(GV.selectedTagName, Color.BLACK, TransactionType.both);
        tagColor=tag.color;
        Drawable drawable=null;
        // Debt tags and credit-account tags get the bank icon when they match a credit account,
        // and the person icon otherwise.
        if(tag.parent.equals("$Debt") || tag.name.equals(getResources().getString(R.string.tabDebts)) || tag.correspondsToCreditAccount(getContext()) ) {
            if(tag.correspondsToCreditAccount(getContext())){
                drawable=getResources().getDrawable(R.drawable.icon_bank);
                icon.setPadding(14,0,10,0);
            }
            else
                drawable=getResources().getDrawable(R.drawable.icon_person);
        }
        if(tag.isTransfer(getContext()) && !tag.correspondsToCreditAccount(getContext()))
            drawable=getResources().getDrawable(R.drawable.icon_transfer);
        // This check runs last, so a device icon replaces any icon chosen above.
        if(tag.isDevice(getContext()))
            drawable=getResources().getDrawable(R.drawable.icon_device);

        if(drawable!=null) {
            // Any tag that shows an icon drops its own color and uses the debt color.
            tagColor =MyStyle.getDebtColor();
            icon.setVisibility(VISIBLE);
            if(MyStyle.currentThemeIsDark(getContext()))
                icon.setImageDrawable(GV.applyColorFilter(drawable, MyStyle.getColor(getContext(), R.attr.colorTextSecondary)));
            else
                icon.setImageDrawable(GV.applyColorFilter(drawable, MyStyle.getColor(getContext(), R.attr.colorTextSecondary)));
        }else
            icon.setVisibility(GONE);
        setColor(tagColor);
        setText(tag.name);
        this.tag=tag;

        // isGroupTag and the corner mark are always set together, both here and in showGroupLabel.
        if(Singleton.data.isGroupTag(tag)){
            corner.setVisibility(VISIBLE);
            isGroupTag=true;
        }else {
            corner.setVisibility(INVISIBLE);
            isGroupTag=false;
        }
        // The listener reads the tagColor field at touch time, so it uses the color chosen above.
        setTouchListener();
    }

    public void setText(String str){
        textView.setText(str);
    }

    public void showGroupLabel(boolean isGroupTag){
        if(isGroupTag) {
            this.isGroupTag = true;
            corner.setVisibility(VISIBLE);
        }
        else{
            this.isGroupTag = false;
            corner.setVisibility(INVISIBLE);
        }
    }

    public void setColor(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        // Each call builds a new drawable with a 12 dp corner radius and puts it on the container,
        // not on this view.
        gradientDrawable.setCornerRadius(GV.toDIP(12));
        container.setBackground(gradientDrawable);
    }

    private void init(){
        inflate(getContext(), R.layout.view_tag_button, this);
        isInited=true;
    }

    public void setTransparent(boolean transparent){
        // A zero-length animation with fill-after holds the view at half or full opacity without
        // changing its alpha property.
        AlphaAnimation alpha;
        if(transparent)
            alpha = new AlphaAnimation(1F, 0.5F);
        else
            alpha = new AlphaAnimation(0.5F, 1F);
        alpha.setDuration(0); // Make animation instant
        alpha.setFillAfter(true); // Tell it to persist after the animation ends
        startAnimation(alpha);
    }

    /**
     * Only the container is hidden, and INVISIBLE keeps its layout space.
     */
    public void setVisible(boolean visible){
        if(visible)
            container.setVisibility(VISIBLE);
        else
            container.setVisibility(INVISIBLE);
    }

    @Override
    public int compareTo(ViewTagButton o) {

        // String.compareTo is case-sensitive, so uppercase names sort before lowercase ones.
        return tag.name.compareTo(o.tag.name);
    }
}
