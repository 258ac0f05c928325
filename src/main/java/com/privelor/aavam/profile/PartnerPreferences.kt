/*
 * Holds a fixed catalogue of match attributes. Each attribute has a key, two phrasings and an
 * ordered list of option ids with display labels. The state and district options come from
 * IndianRegions instead of being listed inline. Distance caps are kept apart from the attributes
 * and turned into text by distanceLabel. keys and selfAttributes are computed once from all when
 * the object initialises, so both keep the order of all.
 */
package com.privelor.aavam.profile

/**
 * The partner-preference model: the attributes offered as match criteria, each
 * with the wording used on the user's own profile and the wording used when
 * describing a requirement for a partner. The same keys serve both sides.
 */
object PartnerPreferences {

    /**
     * id is the machine value and label is the display text. Ids are only distinct within one
     * attribute: smoking and drinking both use never, occasionally and regularly, so an id needs
     * its attribute key to be unambiguous.
     */
    data class Option(val id: String, val label: String)

    /**
     * A blank selfLabel marks an attribute as partner-only, because selfAttributes filters on it.
     * proximity is the one entry in all with an empty selfLabel, so it is left out of
     * self-description.
     */
    data class Attribute(
        val key: String,
        /** How this attribute is phrased on the user's own profile. */
        val selfLabel: String,
        /** How it is phrased in a "your partner must…" requirement. */
        val partnerLabel: String,
        val options: List<Option>,
    )

    /**
     * Maps each pair to an Option in argument order, so options appear in the order they are
     * written. For example, opts("yes" to "Yes", "no" to "No") gives [Option("yes", "Yes"),
     * Option("no", "No")].
     */
    private fun opts(vararg pairs: Pair<String, String>) =
        pairs.map { Option(it.first, it.second) }

    /** Geography is a filter like any other, sitting alongside the proximity choice. */
    val all: List<Attribute> = listOf(
        Attribute(
            "maritalStatus", "Marital status", "Marital status",
            opts(
                "never_married" to "Never married",
                "divorced" to "Divorced",
                "widowed" to "Widowed",
                "separated" to "Separated",
            )
        ),
        Attribute(
            "hasChildren", "Do you have children?", "Children",
            opts(
                "none" to "No children",
                "yes_living_with_me" to "Yes, living with me",
                "yes_not_living_with_me" to "Yes, not living with me",
            )
        ),
        Attribute(
            "wantsChildren", "Do you want children?", "Wants children",
            opts(
                "yes" to "Yes",
                "no" to "No",
                "unsure" to "Not sure yet",
            )
        ),
        Attribute(
            "diet", "Diet", "Diet",
            opts(
                "vegetarian" to "Vegetarian",
                "eggetarian" to "Eggetarian",
                "non_vegetarian" to "Non-vegetarian",
                "vegan" to "Vegan",
            )
        ),
        Attribute(
            "smoking", "Smoking", "Smoking",
            opts(
                "never" to "Never",
                "occasionally" to "Occasionally",
                "regularly" to "Regularly",
            )
        ),
        Attribute(
            "drinking", "Drinking", "Drinking",
            opts(
                "never" to "Never",
                "occasionally" to "Occasionally",
                "regularly" to "Regularly",
            )
        ),
        Attribute(
            "religion", "Religion", "Religion",
            opts(
                "hindu" to "Hindu",
                "muslim" to "Muslim",
                "christian" to "Christian",
                "sikh" to "Sikh",
                "jain" to "Jain",
                "buddhist" to "Buddhist",
                "parsi" to "Parsi",
                "jewish" to "Jewish",
                "spiritual" to "Spiritual, not religious",
                "agnostic" to "Agnostic",
                "atheist" to "Atheist",
                "none" to "No religion",
            )
        ),
        Attribute(
            "religiousPractice", "How much faith shapes your life", "How much faith shapes their life",
            opts(
                "devout" to "Central to my life",
                "practising" to "I practise regularly",
                "occasional" to "Festivals and occasions",
                "cultural" to "Cultural, not devotional",
                "private" to "Private, rarely discussed",
                "not_at_all" to "Not part of my life",
            )
        ),
        Attribute(
            "motherTongue", "Mother tongue", "Mother tongue",
            opts(
                "malayalam" to "Malayalam",
                "tamil" to "Tamil",
                "kannada" to "Kannada",
                "telugu" to "Telugu",
                "hindi" to "Hindi",
                "english" to "English",
                "other" to "Other"
            )
        ),
        Attribute(
            "education", "Education", "Education",
            opts(
                "school" to "School",
                "diploma" to "Diploma",
                "bachelors" to "Bachelor's",
                "masters" to "Master's",
                "professional" to "Professional degree",
                "doctorate" to "Doctorate",
            )
        ),
        Attribute(
            "proximity", "", "How far are you willing to look?",
            opts(
                "same_district" to "My district",
                "same_state" to "My state",
                "anywhere" to "Anywhere in India",
            )
        ),
        Attribute(
            "state", "State", "State",
            IndianRegions.states
        ),
        Attribute(
            "district", "District", "District",
            IndianRegions.allDistricts
        ),
    )

    /**
     * A null cap reads "Any distance" and 25 reads "Within 25 km". Any other Int is formatted the
     * same way without range checks, so 0 becomes "Within 0 km". The null entry that ends
     * distanceLimits is the one that yields "Any distance".
     */
    fun distanceLabel(km: Int?): String = if (km == null) "Any distance" else "Within $km km"

    /** Distance caps in km, closest first; null means any distance. */
    val distanceLimits: List<Int?> = listOf(10, 25, 50, 100, 250, null)

    /**
     * Unlike selfAttributes, keys keeps proximity. That gives 13 keys against 12 self attributes,
     * so the two lists cannot be zipped or indexed against each other.
     */
    val keys: List<String> = all.map { it.key }

    /** Attributes askable as a self-description (those with a blank selfLabel, i.e. proximity, are excluded). */
    val selfAttributes: List<Attribute> = all.filter { it.selfLabel.isNotBlank() }
}
