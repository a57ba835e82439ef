/*
 * Backs a list screen for picking the app language, using state shared through the companion
 * object. setupLanguages should run first: it flags the entries of the fixed languages table as
 * supported or free, picks a default from the device locales and restores the saved choice into
 * currentLanguage. Each adapter then keeps only supported entries, sorted with the current
 * language first and free ones before locked ones. A tapped row either opens the purchase popup or
 * saves the language, updates currentLanguage and closes the hosting LanguageActivity.
 */
package app.language

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.LocaleList
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.tortetor.seer.R
import com.tortetor.billing.PurchasePopupActivity
import com.tortetor.settings.LanguageActivity
import com.tortetor.utils.TorteTor
import java.util.Locale

class LanguageAdapter(private val context: Context) : BaseAdapter() {

    /**
     * Built from the constructor context, so rows are inflated with that context's theme and
     * resources.
     */
    private val inflater = LayoutInflater.from(context)


    /**
     * Its fields are shared by every adapter instance and read on each getView and click, so a
     * change to currentLanguage in one place shows up in all lists after they redraw.
     */
    companion object Companion
    {
        @JvmField
        var currentLanguage     : Language
        @JvmField
        var defaultLanguage     : Language

        // Read once from the system configuration when the companion is initialised, so later
        // changes to the device's language list are not seen until the process restarts.
        private val deviceLocales: LocaleList = Resources.getSystem().configuration.locales

        // Display names are localised once, at companion initialisation, through the application
        // context, so they keep the locale in force at that moment. Table order matters: it
        // decides the default when a device language matches several codes, and it is the fallback
        // order.
        @JvmField
        val languages: Array<Language> = arrayOf(

            Language("en", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"English"),
                R.drawable.iconEnglish, Locale("en", "US")),
            Language("en_UK", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"English (UK)"),
                R.drawable.iconEnglish, Locale("en", "GB")),
            Language("en_AU", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"English (AU/NZD)"),
                R.drawable.iconEnglishAustralia, Locale("en", "AU")),
            Language("en_US", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"English (US)"),
                R.drawable.iconEnglishUs, Locale("en", "US")),
            Language("fr", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"French"),
                R.drawable.iconFrench, Locale.FRENCH),
            Language("de", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"German"),
                R.drawable.iconGerman, Locale.GERMAN),
            Language("es", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Spanish"),
                R.drawable.iconSpanish, Locale("es", "MX")),
            Language("ja", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Japanese"),
                R.drawable.iconJapanese, Locale.JAPANESE),
            Language("it", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Italian"),
                R.drawable.iconItalian, Locale.ITALIAN),
            Language("zh", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Chinese"),
                R.drawable.iconChinese, Locale.CHINESE),
            Language("zh-tw", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"ChineseTraditional"),
                R.drawable.iconChinese, Locale.CHINESE),
            Language("zh-cn", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"ChineseSimplified"),
                R.drawable.iconChinese, Locale.CHINESE),
            Language("nl", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Dutch"),
                R.drawable.iconDutch, Locale("nl", "NL")),
            Language("pt", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Portuguese"),
                R.drawable.iconPortuguese, Locale("pt", "PT")),
            Language("ru", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Russian"),
                R.drawable.iconRussian, Locale("ru", "RU")),
            Language("ko", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Korean"),
                R.drawable.iconKorean, Locale.KOREAN),
            Language("sv", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Swedish"),
                R.drawable.iconSwedish, Locale("sv", "SE")),
            Language("nb", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Norweigian"),
                R.drawable.iconNorwegian, Locale("nb", "NO")),
            Language("ar", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Arabic"),
                R.drawable.iconArabic, Locale("ar", "EG")),
            Language("pl", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Polish"),
                R.drawable.iconPolish, Locale("pl", "PL")),
            Language("da", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Danish"),
                R.drawable.iconDanish, Locale("da", "DK")),
            Language("tr", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Turkish"),
                R.drawable.iconTurkish, Locale("tr", "TR")),
            Language("he", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Hebrew"),
                R.drawable.iconHebrew, Locale("he", "IL")),
            Language("hi", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Hindi"),
                R.drawable.iconHindi, Locale("hi", "IN")),
            Language("id", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Indonesian"),
                R.drawable.iconIndonesian, Locale("id", "ID")),
            Language("vi", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Vietnamese"),
                R.drawable.iconVietnamese, Locale("vi", "VN")),
            Language("ms", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Malaysian"),
                R.drawable.iconMalaysian, Locale("ms", "MY")),
            Language("cs", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Czech"),
                R.drawable.iconCzech, Locale("cs", "CZ")),
            Language("tl", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Tagalog"),
                R.drawable.iconTagalog, Locale("tl", "PH")),
            Language("fi", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Finnish"),
                R.drawable.iconFinnish, Locale("fi", "FI")),
            Language("hr", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Croatian"),
                R.drawable.iconCroatian, Locale("hr", "HR")),
            Language("el", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Greek"),
                R.drawable.iconGreek, Locale("el", "GR")),
            Language("th", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Thai"),
                R.drawable.iconThai, Locale("th", "TH")),
            Language("ro", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Romanian"),
                R.drawable.iconRomanian, Locale("ro", "RO")),
            Language("hu", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Hungarian"),
                R.drawable.iconHungarian, Locale("hu", "HU")),
            Language("fa", TorteTor.getLocalizedString(TorteTor.getApp().applicationContext,"Persian"),
                R.drawable.iconPersian, Locale("fa", "IR")))

        // Before setupLanguages runs, both default and current point at the first table entry, so
        // the fields are never unset.
        init {
            defaultLanguage = languages[0]
            currentLanguage = defaultLanguage
        }


        // Sort order: the current language always comes first, then free languages before locked
        // ones, then a plain String.compareTo on the display name. For example, with current "fr",
        // free "de" and locked "it", the order is French, German, Italian. Ties in name compare as
        // 0.
        private fun compareLanguages(first: Language, second: Language): Int {
            if (currentLanguage.code == first.code)
                return -1
            if (currentLanguage.code == second.code)
                return 1
            if (first.isFree && !second.isFree)
                return -1
            if (second.isFree && !first.isFree)
                return 1
            return first.name.compareTo(second.name)
        }


        // Only non-subscribers are gated, and only on entries not flagged free. In that case the
        // purchase popup is started with title, description and a dark-style flag, and nothing is
        // saved.
        private fun onLanguageClicked(adapter: LanguageAdapter, position: Int, view: View) {
            if (!TorteTor.isSubscribed())
                if (!adapter.visibleLanguages[position].isFree) {
                    val intent = Intent(adapter.context, PurchasePopupActivity::class.java)
                    intent.putExtra("title", TorteTor.getLocalizedString(adapter.context,
                            "DictionaryLanguageErrorTitle"))
                    intent.putExtra("description", TorteTor.getLocalizedString(adapter.context,
                            "DictionaryLanguageErrorDescription"))
                    intent.putExtra("isDark", true)
                    adapter.context.startActivity(intent)
                    return
                }

            // The code is saved under "languageCode", the same key setupLanguages reads, so the
            // choice survives restarts.
            TorteTor.setStringPref(
                "languageCode",
                adapter.visibleLanguages[position].code
            )
            // This is set before notifyDataSetChanged so that the redraw moves the selected icon
            // to the new row.
            currentLanguage = adapter.visibleLanguages[position]
            adapter.notifyDataSetChanged()
            // The adapter may be hosted by a context that is not a LanguageActivity; the failed
            // cast is caught, and then the screen stays open with the list refreshed.
            try {
                val activity = adapter.context as LanguageActivity
                activity.finish();
            } catch (ex: Exception) { }
        }


        // Returns the localised "LanguageCode" string for the given context.
        fun getLanguageCodeLabel(context:Context): String
        {
            return TorteTor.getLocalizedString(context, "LanguageCode")
        }


        // Mutates the shared table flags and both language fields. Adapters only see supported
        // entries created after this has run, because each adapter filters the table once in its
        // init.
        @JvmStatic
        fun setupLanguages()
        {
            try
            {
                // Codes are compared case-insensitively against the table, so "EN_UK" from the
                // provider marks "en_UK".
                val supportedLanguageCodes = TorteTor.getLanguages()

                // Flag every language whose code is among the supported language codes as supported
                for (i in languages.indices)
                    for (j in supportedLanguageCodes.indices)
                        if (languages[i].code.lowercase(Locale.ROOT) ==
                            supportedLanguageCodes[j].lowercase(Locale.ROOT))
                            languages[i].isSupported = true

                // Tracks the last device language that matched, so several table entries sharing
                // one device language (for example "en", "en_UK", "en_AU", "en_US" for device
                // "en") count as one detected language.
                var lastDetectedLanguage = ""

                // Flag the supported languages used by the device as "free"; without a subscription
                // only the first two detected device languages are taken into account
                var numDetectedLanguages = 0
                var foundDeviceDefault = false
                // Device locales are visited in the user's preference order, so the first matching
                // locale decides defaultLanguage.
                for (l in 0 until deviceLocales.size())
                {
                    // Only the language part drives matching below.
                    val language = deviceLocales[l].language.lowercase(Locale.ROOT)
                    val country = deviceLocales[l].country.lowercase(Locale.ROOT)
                    val combinedLanguage = deviceLocales[l].language.lowercase(Locale.ROOT)

                    Log.v("Languages", "Language detected on device: $language")

                    for (i in languages.indices)
                    {
                        if (!languages[i].isSupported)
                            continue
                        val lang = languages[i].code.lowercase(Locale.ROOT)
                        // Matching is a substring test on the stored code: device "zh" matches
                        // "zh", "zh-tw" and "zh-cn", and device "en" matches all four English
                        // entries.
                        if (!languages[i].code.contains(language) && language != languages[i].code)
                            continue
                        // Without a subscription, once two distinct device languages have matched,
                        // any further, different language stops the scan of this locale. For
                        // example, with device locales en, fr, de: en counts 1, fr counts 2, and
                        // de breaks before anything is flagged. A repeat of the last language
                        // still gets through because it does not add to the count.
                        if (!TorteTor.isSubscribed() && numDetectedLanguages >= 2 &&
                            language != lastDetectedLanguage
                        )
                            break
                        // Free entries stay unlocked for non-subscribers in getView and
                        // onLanguageClicked.
                        languages[i].isFree = true
                        if (language != lastDetectedLanguage)
                            numDetectedLanguages++
                        if (!foundDeviceDefault) {
                            // The first match in table order wins. For device "en" that is the
                            // plain "en" entry, because it precedes the regional variants.
                            defaultLanguage = languages[i]
                            foundDeviceDefault = true
                        }
                        lastDetectedLanguage = language
                    }
                }

                // If we didn't find a default system language, default to the first supported language
                if (!foundDeviceDefault)
                    // This runs only when no device language matched a supported entry. If nothing
                    // is supported at all, defaultLanguage stays as the first table entry set by
                    // the companion init.
                    for (i in languages.indices)
                        if (languages[i].isSupported) {
                            defaultLanguage = languages[i]
                            break
                        }
                Log.v("Languages", "Default language is: " + defaultLanguage.code)

                // Load the current language (stored in prefs) and set it as the current selected language
                val savedLanguage = TorteTor.getStringPref("languageCode", defaultLanguage.code)
                Log.v("Languages", "Current language code is: $savedLanguage")
                // "00" is a marker meaning "follow the default" rather than a real table code.
                if (savedLanguage == "00")
                    currentLanguage = defaultLanguage
                else
                {
                    // If the saved code matches no entry, currentLanguage keeps its previous
                    // value, which is the first table entry on a fresh start.
                    for (i in languages.indices)
                        if (languages[i].code == savedLanguage)
                            currentLanguage = languages[i]
                }
                Log.v("Languages", "Current language is: " + currentLanguage.code)

            } catch (ex: Exception) {
                // Any failure is reported rather than thrown, and the flags and fields keep
                // whatever values were set before the exception.
                TorteTor.sendErrorReport(TorteTor.getApp().applicationContext, ex, "Exception while initialising languages!")
            }
        }
    }


    /**
     * A snapshot built once in init. Later changes to isSupported are not reflected until a new
     * adapter is created, though free and current state are reread on each getView.
     */
    private val visibleLanguages: Array<Language>


    override fun getCount(): Int { return visibleLanguages.size }
    override fun getItem(position: Int): Any { return 0 }
    override fun getItemId(position: Int): Long { return 0 }
    override fun getViewTypeCount(): Int { return 1 }

    /**
     * A new row is inflated on every call and filled from visibleLanguages at the given position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        @SuppressLint("InflateParams")
        val v =  inflater.inflate(R.layout.languageListItem, null)
        val text = v.findViewById<TextView>(R.id.languageName)
        val image = v.findViewById<ImageView>(R.id.languageIcon)
        val check = v.findViewById<ImageView>(R.id.statusIcon)
        val defaultText = v.findViewById<TextView>(R.id.defaultLanguageName)

        text.text = visibleLanguages[position].name
        defaultText.visibility = View.GONE

        image.setImageDrawable(ContextCompat.getDrawable(context, visibleLanguages[position].iconRes))

        // A row coded "00" stands for "use the default": it shows the default language's icon and,
        // under its own name, the default language's name.
        if (visibleLanguages[position].code == "00") {
            image.setImageDrawable(ContextCompat.getDrawable(context, defaultLanguage.iconRes))
            defaultText.text = defaultLanguage.name
            defaultText.visibility = View.VISIBLE
        }

        // The status icon has three outcomes: a check for the current language; otherwise, for
        // non-subscribers only, a lock on entries not flagged free; otherwise it is hidden.
        if (currentLanguage.code == visibleLanguages[position].code) {
            check.visibility = View.VISIBLE
            check.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.iconSelected))
        } else if (!TorteTor.isSubscribed()) {
            if (!visibleLanguages[position].isFree) {
                check.visibility = View.VISIBLE
                check.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.iconLocked))
            } else check.visibility = View.GONE
        } else check.visibility = View.GONE

        // The listener captures this adapter and position, so the click handler reads the same
        // visibleLanguages entry the row was drawn from.
        v.setOnClickListener { onLanguageClicked(this@LanguageAdapter, position, v) }
        return v
    }


    /**
     * Runs when the adapter is constructed. It keeps only entries flagged by setupLanguages and
     * sorts them with compareLanguages, which reads currentLanguage as it stands at construction
     * time.
     */
    init {
        val supportedLanguages = ArrayList<Language>()

        for (i in languages.indices)
        {
            if (languages[i].isSupported)
                supportedLanguages.add(languages[i])
        }

        // Order the list of languages
        supportedLanguages.sortWith { o1: Language, o2: Language -> compareLanguages(o1, o2) }
        visibleLanguages = supportedLanguages.toTypedArray()
    }
}
