/*
 * Defines the fixed hobby list in display order and derives groups and lookups from it. groups
 * keeps first-appearance order, byGroup returns a group's members in list order, and label maps a
 * stored id back to display text. Every lookup scans the list in a straight line.
 */
package com.privelor.aavam.profile

/**
 * The hobbies a profile can declare, grouped for display. Ids are what
 * gets stored; labels are for display only.
 */
object HobbyVocabulary {

    /**
     * Ids must stay unique for label lookups and must not change, since profiles store them; list
     * order sets both group order and order within each group.
     */
    val all: List<Hobby> = listOf(
        Hobby("hiking", "Hiking", "Movement"),
        Hobby("running", "Running", "Movement"),
        Hobby("gym", "Gym", "Movement"),
        Hobby("yoga", "Yoga", "Movement"),
        Hobby("cycling", "Cycling", "Movement"),
        Hobby("swimming", "Swimming", "Movement"),
        Hobby("cricket", "Cricket", "Movement"),
        Hobby("football", "Football", "Movement"),
        Hobby("badminton", "Badminton", "Movement"),
        Hobby("dance", "Dance", "Movement"),

        Hobby("photography", "Photography", "Making"),
        Hobby("painting", "Painting", "Making"),
        Hobby("writing", "Writing", "Making"),
        Hobby("instrument", "Playing an instrument", "Making"),
        Hobby("singing", "Singing", "Making"),
        Hobby("music_production", "Music production", "Making"),
        Hobby("design", "Design", "Making"),
        Hobby("cooking", "Cooking", "Making"),
        Hobby("baking", "Baking", "Making"),
        Hobby("gardening", "Gardening", "Making"),

        Hobby("reading", "Reading", "Mind"),
        Hobby("podcasts", "Podcasts", "Mind"),
        Hobby("chess", "Chess", "Mind"),
        Hobby("languages", "Languages", "Mind"),
        Hobby("history", "History", "Mind"),
        Hobby("philosophy", "Philosophy", "Mind"),
        Hobby("astronomy", "Astronomy", "Mind"),

        Hobby("travel", "Travel", "Going out"),
        Hobby("coffee", "Coffee", "Going out"),
        Hobby("live_music", "Live music", "Going out"),
        Hobby("theatre", "Theatre", "Going out"),
        Hobby("food_places", "Trying new places", "Going out"),
        Hobby("board_games", "Board games", "Going out"),
        Hobby("volunteering", "Volunteering", "Going out"),

        Hobby("films", "Films", "Staying in"),
        Hobby("series", "Series", "Staying in"),
        Hobby("gaming", "Gaming", "Staying in"),
        Hobby("pets", "Pets", "Staying in"),
        Hobby("interiors", "Interiors", "Staying in"),

        Hobby("meditation", "Meditation", "Belief and practice"),
        Hobby("vedic_astrology", "Vedic astrology", "Belief and practice"),
        Hobby("spirituality", "Spirituality", "Belief and practice"),
        Hobby("heritage", "Temples and heritage", "Belief and practice"),

        Hobby("startups", "Startups", "Work and money"),
        Hobby("investing", "Investing", "Work and money"),
        Hobby("intraday_trading", "Intraday trading", "Work and money"),
        Hobby("tech", "Tech", "Work and money"),
        Hobby("teaching", "Teaching", "Work and money"),
    )

    /**
     * This is the lower bound on selection size; nothing here enforces it.
     */
    const val MIN_SELECTION = 3
    /**
     * This upper bound is read as EditProfileViewModel.HOBBIES_MAX and enforced in toggleHobby.
     */
    const val MAX_SELECTION = 12

    /**
     * distinct keeps each group's first occurrence, so the order is Movement, Making, Mind, Going
     * out, Staying in, Belief and practice, Work and money.
     */
    val groups: List<String> = all.map { it.group }.distinct()

    /**
     * An unknown group name gives an empty list.
     */
    fun byGroup(group: String): List<Hobby> = all.filter { it.group == group }

    /**
     * Unknown ids fall back to the id itself, so a stored id such as "knitting" that is not in the
     * list still shows as raw text.
     */
    fun label(id: String): String = all.firstOrNull { it.id == id }?.label ?: id
}
