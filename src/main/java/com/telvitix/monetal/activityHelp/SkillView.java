/*
 * Renders one `Skill` as a collapsible row with a status icon and a title. Its hidden details are
 * a description, an example image, a read-more link and an email action. Tapping the title or the
 * chevron calls showHelp. showHelp toggles `isCollapsed` and shows or hides the details, fading
 * them in on expand. One skill name opens the online documentation instead of expanding. The
 * status icon comes from the skill's learned and discovered flags, but the five project-help skill
 * names get fixed icons and colours. Expanding logs an analytics event. For the accountsHistory
 * skill, expanding also marks it learned and refreshes the icon at once.
 */
package com.telvitix.monetal.activityHelp;

import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvitix.monetal.GV;
import com.telvitix.monetal.R;
import com.telvitix.monetal.Skill;
import com.telvitix.monetal.SkillName;
import com.telvitix.monetal.models.Analytics;
import com.telvitix.monetal.models.MyStyle;
import com.telvitix.monetal.sharedViews.ServerAPI;

import java.util.Locale;

public class SkillView extends RelativeLayout {

    /**
     * Kept from the constructor for starting intents and recolouring the icon after the view is
     * built.
     */
    Context context;
    LinearLayout container;
    Skill skill;

    ImageView imageViewStatus;
    TextView tvTitle;
    TextView tvDescription;
    TextView tvReadMore;
    TextView tvSendEmail;
    ImageView exampleImage;
    ImageView imageViewChevronDown;

    /**
     * True means the details are hidden; it starts true to match the GONE visibility set in the
     * constructor.
     */
    boolean isCollapsed = true;

    public SkillView(Context context, Skill skill) {
        super(context);
        this.context = context;
        this.skill = skill;
        setClipChildren(false);
        // Must run first: it inflates the layout and fills every view field used below.
        findControls();

        tvTitle.setText(skill.getTitle(context));
        setSkillIcon(context);
        // Looks for a drawable named after the lower-cased skill name; getIdentifier returns 0
        // when none exists. Locale.ROOT keeps the lower-casing the same on every device language.
        int resId = getResources().getIdentifier(skill.name.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
        if (resId != 0) {
            exampleImage.setImageDrawable(getResources().getDrawable(resId));
        }
        else {
            exampleImage.setImageDrawable(null);
        }
        // The example image stays hidden until the row is expanded, even when a drawable was
        // found.
        exampleImage.setVisibility(View.GONE);
        int primaryTextColor = MyStyle.getColor(getContext(), R.attr.colorTextPrimary);
        // Keeps the primary colour but scales its alpha to 80%: an opaque colour (alpha 255)
        // becomes alpha 204.
        int color = getColorWithAlpha(primaryTextColor, 0.8f);
        tvDescription.setTextColor(color);
        tvDescription.setText(skill.getHelp(context));
        tvDescription.setVisibility(View.GONE);
        tvReadMore.setVisibility(View.GONE);
        tvSendEmail.setVisibility(View.GONE);

        final String link = SkillName.getLinkToSite(skill.name);
        // The read-more listener is attached only when a link exists, and showHelp shows the
        // button under the same condition.
        if ( link != null ) {
            tvReadMore.setOnClickListener(view -> onReadMoreClick(Uri.parse(link), context));
        }
        // The email listener is always attached, but showHelp shows the button only when
        // displayEmailAction allows it.
        tvSendEmail.setOnClickListener(view -> onEmailClick(context));
        imageViewChevronDown.setOnClickListener(view -> showHelp());
        tvTitle.setOnClickListener(view -> showHelp());
    }

    private void setSkillIcon(Context context) {
        Drawable checkImage = MyStyle.getColoredImage(context, R.drawable.icon_guru_visible, R.attr.colorTextTertiary);
        Drawable newImage = MyStyle.getColoredImage(context, R.drawable.icon_guru_new, R.attr.colorPrimary);
        Drawable okImage = context.getResources().getDrawable(R.drawable.icon_guru_learned);
        // A learned skill gets a green icon; otherwise a discovered skill gets the
        // tertiary-coloured check and an undiscovered one gets the primary-coloured "new" icon.
        if ( skill.learned ) {
            imageViewStatus.setImageDrawable(GV.applyColorFilter(okImage, Color.rgb(73, 204, 41)));
        } else {
            imageViewStatus.setImageDrawable(skill.discovered ? checkImage : newImage);
        }
        // These checks run after the status choice and replace its image for the five project-help
        // skills, regardless of the learned or discovered flags.
        if ( skill.name.equals(SkillName.rateApp) ) {
            Drawable sourceImage = context.getResources().getDrawable(R.drawable.icon_rate_app);
            imageViewStatus.setImageDrawable(GV.applyColorFilter(sourceImage, Color.rgb(165, 228, 71)));
        }
        if ( skill.name.equals(SkillName.promote) ) {
            Drawable sourceImage = context.getResources().getDrawable(R.drawable.icon_promote);
            imageViewStatus.setImageDrawable(GV.applyColorFilter(sourceImage, Color.rgb(240, 224, 75)));
        }
        if ( skill.name.equals(SkillName.translate) ) {
            Drawable sourceImage = context.getResources().getDrawable(R.drawable.icon_translate);
            imageViewStatus.setImageDrawable(GV.applyColorFilter(sourceImage, Color.rgb(240, 172, 60)));
        }
        if ( skill.name.equals(SkillName.reportBug) ) {
            Drawable sourceImage = context.getResources().getDrawable(R.drawable.icon_report_bug);
            imageViewStatus.setImageDrawable(GV.applyColorFilter(sourceImage, Color.rgb(236, 103, 49)));
        }
        if ( skill.name.equals(SkillName.donate) ) {
            Drawable sourceImage = context.getResources().getDrawable(R.drawable.icon_donate);
            imageViewStatus.setImageDrawable(GV.applyColorFilter(sourceImage, Color.rgb(235, 64, 53)));
        }
    }

    private void onReadMoreClick(Uri uri, Context context) {
        Analytics.reportSiteVisitEvent(Analytics.Event.visitSiteArticle.name(), skill.name);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity succeed even when the context passed in is not
        // an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void onEmailClick(Context context) {
        Analytics.reportEvent(Analytics.Event.sendUsEmail.name());
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle email. If no app can
        // handle it, the catch below shows a toast instead of crashing.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ServerAPI.email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Monetal.Android " + GV.getVersion(context) + " .Feedback");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Example: 0xFF202020 with alpha 0.8 gives a = round(255 × 0.8) = 204, so the result is
     * 0xCC202020, with red, green and blue unchanged.
     */
    int getColorWithAlpha(int color, float alpha) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Math.round(Color.alpha(color) * alpha);
        return Color.argb(a, r, g, b);
    }

    private void findControls() {
        // Inflating with this view as the root attaches the layout's children here, so the
        // findViewById calls below search them.
        inflate(getContext(), R.layout.view_skill, this);
        container = findViewById(R.id.container);
        imageViewStatus = findViewById(R.id.imageStatus);
        tvTitle = findViewById(R.id.tvTitle);
        tvDescription = findViewById(R.id.tvDescription);
        tvReadMore = findViewById(R.id.tvReadMore);
        tvSendEmail = findViewById(R.id.tvSendEmail);
        exampleImage = findViewById(R.id.imageView);

        Drawable arrowImage = MyStyle.getColoredImage(getContext(), R.drawable.chevron_down, R.attr.colorTextTertiary);
        imageViewChevronDown = findViewById(R.id.imageViewChevronDown);
        imageViewChevronDown.setImageDrawable(arrowImage);
    }

    public void showHelp() {
        // This skill never expands. It is marked learned and its page opens in the browser, but
        // its icon is not redrawn until the next rebuild.
        if ( skill.name.equals(SkillName.readOnlineDocumentation) ) {
            skill.learned = true;
            onReadMoreClick(Uri.parse(ServerAPI.help()), context);
        }
        else {
            if (!isCollapsed) {
                isCollapsed = true;
                // The layout transition is removed before collapsing, so the details disappear at
                // once without animation.
                container.setLayoutTransition(null);
                tvDescription.setVisibility(View.GONE);
                exampleImage.setVisibility(View.GONE);
                tvReadMore.setVisibility(View.GONE);
                tvSendEmail.setVisibility(View.GONE);
            } else {
                isCollapsed = false;
                LayoutTransition layoutTransition = new LayoutTransition();
                // APPEARING is disabled so the container animates only the shift in layout, while
                // the new views fade in through the AlphaAnimation below.
                layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
                container.setLayoutTransition(layoutTransition);

                tvDescription.setVisibility(View.VISIBLE);
                if ( SkillName.getLinkToSite(skill.name) != null )
                    tvReadMore.setVisibility(View.VISIBLE);
                if ( SkillName.displayEmailAction(skill.name) )
                    tvSendEmail.setVisibility(View.VISIBLE);
                exampleImage.setVisibility(View.VISIBLE);
                AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
                alphaAnim.setDuration(600);
                // Lasts 600 ms; fillAfter keeps both views at full opacity when it ends. The same
                // animation object drives both views.
                alphaAnim.setFillAfter(true);

                exampleImage.startAnimation(alphaAnim);
                tvDescription.startAnimation(alphaAnim);

                // Logged on every expand, but never on collapse.
                Analytics.reportSkillEvent(Analytics.Event.readAboutSkill.name(), skill.name);
                if (skill.name.equals(SkillName.accountsHistory)) {
                    skill.learned = true;
                    // Redraws the icon so the learned state shows right away in this row.
                    setSkillIcon(context);
                }
            }
        }
    }

}
