/*
 * Shows an about screen with the app version, a tinted logo, and tappable links to a site, a
 * forum, Twitter and a feedback email address. onCreate inflates the layout, and each configure
 * step then finds its view and sets a click listener. Each listener logs an analytics event, then
 * starts a view or send intent built from a ServerAPI address. The configure steps must run after
 * setContentView because they look up views in that layout.
 */
package com.telvitix.monetal.activityAbout

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.telvitix.monetal.BaseActivity
import com.telvitix.monetal.GV
import com.telvitix.monetal.R
import com.telvitix.monetal.models.Analytics
import com.telvitix.monetal.models.MyStyle
import com.telvitix.monetal.sharedViews.ServerAPI

class ActivityAbout : BaseActivity() {

    /**
     * Computed on first access during onCreate's configure steps, then reused by sendFeedback for
     * the email subject.
     */
    private val version: String by lazy {
        GV.getVersion(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        title = resources.getString(R.string.about)

        configureButEmail()
        configureButForum()
        configureButSite()
        configureTitleWithLogo()
        configureButTwitter()

        Analytics.logScreen(Analytics.Screen.about)
    }

    private fun configureButTwitter() {
        findViewById<TextView>(R.id.tvTwitter).setOnClickListener {
            Analytics.reportEvent(Analytics.Event.visitTwitter.name)
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(ServerAPI.twitter)
                )
            )
        }
    }

    private fun configureTitleWithLogo() {
        findViewById<TextView>(R.id.textViewVersion).text = version
        // The logo drawable is tinted with the theme's primary text color so it matches the
        // current style.
        findViewById<ImageView>(R.id.monetalLogo).setImageDrawable(
            MyStyle.getColoredImage(
                this,
                R.drawable.monetal_caption_white,
                R.attr.colorTextPrimary
            )
        )
    }

    private fun configureButSite() {
        // The label shows ServerAPI.site, but a tap opens ServerAPI.server, so the text shown and
        // the address opened come from different fields.
        findViewById<TextView>(R.id.tvSite).let {
            it.text = ServerAPI.site
            it.setOnClickListener {
                Analytics.reportEvent(Analytics.Event.visitSite.name)
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(ServerAPI.server)
                    )
                )
            }
        }
    }

    private fun configureButForum() {
        findViewById<TextView>(R.id.tvForum).setOnClickListener {
            Analytics.reportEvent(Analytics.Event.visitForum.name)
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(ServerAPI.forum())
                )
            )
        }
    }

    private fun configureButEmail() {
        findViewById<TextView>(R.id.sendFeedback).let {
            it.text = ServerAPI.email
            it.setOnClickListener {
                // Here `it` is the clicked view, passed on so the toast can get a context.
                sendFeedback(it)
            }
        }
    }

    private fun sendFeedback(view: View) {
        Analytics.reportEvent(Analytics.Event.sendUsEmail.name)
        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(ServerAPI.email))
        // With a version of "1.2", the subject becomes "Monetal.Android 1.2 .Feedback".
        intent.putExtra(Intent.EXTRA_SUBJECT, "Monetal.Android $version .Feedback")
        intent.putExtra(Intent.EXTRA_TEXT, "")
        try {
            // If no activity can take the intent and startActivity throws
            // ActivityNotFoundException, a short toast is shown and the screen stays open.
            startActivity(Intent.createChooser(intent, "Send mail..."))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(
                view.getContext(), "There are no email clients installed.",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home. It is handled as back and consumed
        // by returning true, and other items go to the superclass.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

}
