/*
 * Builds fixed lists of state and district options and returns the district choices for a chosen
 * state id. Every entry is an Option made by opt. A state in states reaches its districts only
 * when its id is exactly the same string as a districts map key. Properties initialize in
 * declaration order when the object is first used, so notListedYet and districts must stay above
 * allDistricts. allDistricts flattens the map in its insertion order and appends the fallback
 * once. districtsOf returns a new combined list on each call, and a null id gets the shared
 * fallback list, as an unknown one does.
 */
package com.privelor.aavam.profile

/**
 * Indian **state** and **district** reference data for region selectors.
 *
 * All states and union territories are listed; districts are listed for a
 * subset of states (see [districts]). Every district list ends with the
 * generic "Other / not listed" entry, and states without their own list get
 * only that entry.
 * All element values are stable [PartnerPreferences.Option] IDs paired with
 * display labels.
 */
object IndianRegions {

    /** ID of the generic "Other / not listed" fallback district. */
    const val OTHER_DISTRICT = "other_district"

    /**
     * Passes the id and the label, in that order, to the PartnerPreferences.Option constructor, so
     * opt("kerala", "Kerala") gives an option with id kerala and label Kerala. districtsOf
     * compares this id string with the keys of the districts map. A state added to states
     * therefore needs the identical string as its key there. Without a matching key it gets only
     * the Other / not listed entry, as outside_india and states such as goa do now.
     */
    private fun opt(id: String, label: String) = PartnerPreferences.Option(id, label)

    /** All states and union territories, plus an "Outside India" entry. */
    val states: List<PartnerPreferences.Option> = listOf(
        opt("kerala", "Kerala"),
        opt("tamil_nadu", "Tamil Nadu"),
        opt("karnataka", "Karnataka"),
        opt("andhra_pradesh", "Andhra Pradesh"),
        opt("telangana", "Telangana"),
        opt("maharashtra", "Maharashtra"),
        opt("goa", "Goa"),
        opt("gujarat", "Gujarat"),
        opt("rajasthan", "Rajasthan"),
        opt("madhya_pradesh", "Madhya Pradesh"),
        opt("chhattisgarh", "Chhattisgarh"),
        opt("uttar_pradesh", "Uttar Pradesh"),
        opt("uttarakhand", "Uttarakhand"),
        opt("haryana", "Haryana"),
        opt("punjab", "Punjab"),
        opt("himachal_pradesh", "Himachal Pradesh"),
        opt("bihar", "Bihar"),
        opt("jharkhand", "Jharkhand"),
        opt("west_bengal", "West Bengal"),
        opt("odisha", "Odisha"),
        opt("assam", "Assam"),
        opt("arunachal_pradesh", "Arunachal Pradesh"),
        opt("manipur", "Manipur"),
        opt("meghalaya", "Meghalaya"),
        opt("mizoram", "Mizoram"),
        opt("nagaland", "Nagaland"),
        opt("sikkim", "Sikkim"),
        opt("tripura", "Tripura"),
        opt("delhi", "Delhi"),
        opt("jammu_kashmir", "Jammu & Kashmir"),
        opt("ladakh", "Ladakh"),
        opt("puducherry", "Puducherry"),
        opt("chandigarh", "Chandigarh"),
        opt("andaman_nicobar", "Andaman & Nicobar Islands"),
        opt("lakshadweep", "Lakshadweep"),
        opt("dadra_nagar_haveli_daman_diu", "Dadra & Nagar Haveli and Daman & Diu"),
        opt("outside_india", "Outside India"),
    )

    // ── Kerala (14) ─────────────────────────────────────────────────
    private val kerala: List<PartnerPreferences.Option> = listOf(
        opt("thiruvananthapuram", "Thiruvananthapuram"),
        opt("kollam", "Kollam"),
        opt("pathanamthitta", "Pathanamthitta"),
        opt("alappuzha", "Alappuzha"),
        opt("kottayam", "Kottayam"),
        opt("idukki", "Idukki"),
        opt("ernakulam", "Ernakulam"),
        opt("thrissur", "Thrissur"),
        opt("palakkad", "Palakkad"),
        opt("malappuram", "Malappuram"),
        opt("kozhikode", "Kozhikode"),
        opt("wayanad", "Wayanad"),
        opt("kannur", "Kannur"),
        opt("kasaragod", "Kasaragod"),
    )

    // ── Tamil Nadu (32) ────────────────────────────────────────────
    private val tamilNadu: List<PartnerPreferences.Option> = listOf(
        opt("chennai", "Chennai"),
        opt("coimbatore", "Coimbatore"),
        opt("madurai", "Madurai"),
        opt("tiruchirappalli", "Tiruchirappalli"),
        opt("salem", "Salem"),
        opt("tirunelveli", "Tirunelveli"),
        opt("erode", "Erode"),
        opt("vellore", "Vellore"),
        opt("thoothukudi", "Thoothukudi"),
        opt("thanjavur", "Thanjavur"),
        opt("dindigul", "Dindigul"),
        opt("kanyakumari", "Kanyakumari"),
        opt("cuddalore", "Cuddalore"),
        opt("kancheepuram", "Kancheepuram"),
        opt("tiruppur", "Tiruppur"),
        opt("namakkal", "Namakkal"),
        opt("karur", "Karur"),
        opt("theni", "Theni"),
        opt("virudhunagar", "Virudhunagar"),
        opt("sivaganga", "Sivaganga"),
        opt("ramanathapuram", "Ramanathapuram"),
        opt("pudukkottai", "Pudukkottai"),
        opt("nagapattinam", "Nagapattinam"),
        opt("tiruvarur", "Tiruvarur"),
        opt("ariyalur", "Ariyalur"),
        opt("perambalur", "Perambalur"),
        opt("krishnagiri", "Krishnagiri"),
        opt("dharmapuri", "Dharmapuri"),
        opt("tiruvannamalai", "Tiruvannamalai"),
        opt("villupuram", "Villupuram"),
        opt("tiruvallur", "Tiruvallur"),
        opt("nilgiris", "The Nilgiris"),
    )

    // ── Karnataka (30) ─────────────────────────────────────────────
    private val karnataka: List<PartnerPreferences.Option> = listOf(
        opt("bengaluru_urban", "Bengaluru Urban"),
        opt("bengaluru_rural", "Bengaluru Rural"),
        opt("mysuru", "Mysuru"),
        opt("mangaluru_dakshina_kannada", "Dakshina Kannada"),
        opt("udupi", "Udupi"),
        opt("belagavi", "Belagavi"),
        opt("hubballi_dharwad", "Dharwad"),
        opt("kalaburagi", "Kalaburagi"),
        opt("ballari", "Ballari"),
        opt("vijayapura", "Vijayapura"),
        opt("shivamogga", "Shivamogga"),
        opt("tumakuru", "Tumakuru"),
        opt("davanagere", "Davanagere"),
        opt("hassan", "Hassan"),
        opt("mandya", "Mandya"),
        opt("kodagu", "Kodagu"),
        opt("chikkamagaluru", "Chikkamagaluru"),
        opt("chitradurga", "Chitradurga"),
        opt("kolar", "Kolar"),
        opt("chikkaballapura", "Chikkaballapura"),
        opt("ramanagara", "Ramanagara"),
        opt("raichur", "Raichur"),
        opt("koppal", "Koppal"),
        opt("gadag", "Gadag"),
        opt("haveri", "Haveri"),
        opt("bagalkot", "Bagalkot"),
        opt("bidar", "Bidar"),
        opt("yadgir", "Yadgir"),
        opt("uttara_kannada", "Uttara Kannada"),
        opt("chamarajanagar", "Chamarajanagar"),
    )

    // ── Maharashtra (36) ───────────────────────────────────────────
    private val maharashtra: List<PartnerPreferences.Option> = listOf(
        opt("ahmednagar", "Ahmednagar"),
        opt("akola", "Akola"),
        opt("amravati", "Amravati"),
        opt("aurangabad_mh", "Aurangabad"),
        opt("beed", "Beed"),
        opt("bhandara", "Bhandara"),
        opt("buldhana", "Buldhana"),
        opt("chandrapur", "Chandrapur"),
        opt("dhule", "Dhule"),
        opt("gadchiroli", "Gadchiroli"),
        opt("gondia", "Gondia"),
        opt("hingoli", "Hingoli"),
        opt("jalgaon", "Jalgaon"),
        opt("jalna", "Jalna"),
        opt("kolhapur", "Kolhapur"),
        opt("latur", "Latur"),
        opt("mumbai_city", "Mumbai City"),
        opt("mumbai_suburban", "Mumbai Suburban"),
        opt("nagpur", "Nagpur"),
        opt("nanded", "Nanded"),
        opt("nandurbar", "Nandurbar"),
        opt("nashik", "Nashik"),
        opt("osmanabad", "Osmanabad"),
        opt("palghar", "Palghar"),
        opt("parbhani", "Parbhani"),
        opt("pune", "Pune"),
        opt("raigad", "Raigad"),
        opt("ratnagiri", "Ratnagiri"),
        opt("sangli", "Sangli"),
        opt("satara", "Satara"),
        opt("sindhudurg", "Sindhudurg"),
        opt("solapur", "Solapur"),
        opt("thane", "Thane"),
        opt("wardha", "Wardha"),
        opt("washim", "Washim"),
        opt("yavatmal", "Yavatmal"),
    )

    // ── Telangana (33) ──────────────────────────────────────────────
    private val telangana: List<PartnerPreferences.Option> = listOf(
        opt("adilabad", "Adilabad"),
        opt("kumuram_bheem_asifabad", "Kumuram Bheem Asifabad"),
        opt("mancherial", "Mancherial"),
        opt("nirmal", "Nirmal"),
        opt("nizamabad", "Nizamabad"),
        opt("jagtial", "Jagtial"),
        opt("peddapalli", "Peddapalli"),
        opt("kamareddy", "Kamareddy"),
        opt("rajanna_sircilla", "Rajanna Sircilla"),
        opt("karimnagar", "Karimnagar"),
        opt("jayashankar_bhupalpally", "Jayashankar Bhupalpally"),
        opt("sangareddy", "Sangareddy"),
        opt("medak", "Medak"),
        opt("siddipet", "Siddipet"),
        opt("jangaon", "Jangaon"),
        opt("hanumakonda", "Hanumakonda"),
        opt("warangal", "Warangal"),
        opt("mulugu", "Mulugu"),
        opt("bhadradri_kothagudem", "Bhadradri Kothagudem"),
        opt("khammam", "Khammam"),
        opt("mahabubabad", "Mahabubabad"),
        opt("suryapet", "Suryapet"),
        opt("nalgonda", "Nalgonda"),
        opt("yadadri_bhuvanagiri", "Yadadri Bhuvanagiri"),
        opt("medchal_malkajgiri", "Medchal\u2013Malkajgiri"),
        opt("hyderabad", "Hyderabad"),
        opt("ranga_reddy", "Ranga Reddy"),
        opt("vikarabad", "Vikarabad"),
        opt("narayanpet", "Narayanpet"),
        opt("mahabubnagar", "Mahabubnagar"),
        opt("nagarkurnool", "Nagarkurnool"),
        opt("wanaparthy", "Wanaparthy"),
        opt("jogulamba_gadwal", "Jogulamba Gadwal"),
    )

    // ── Andhra Pradesh (28) ─────────────────────────────────────────
    private val andhraPradesh: List<PartnerPreferences.Option> = listOf(
        opt("alluri_sitharama_raju", "Alluri Sitharama Raju"),
        opt("anakapalli", "Anakapalli"),
        opt("ananthapuramu", "Ananthapuramu"),
        opt("annamayya", "Annamayya"),
        opt("bapatla", "Bapatla"),
        opt("chittoor", "Chittoor"),
        opt("konaseema", "Konaseema"),
        opt("east_godavari", "East Godavari"),
        opt("eluru", "Eluru"),
        opt("guntur", "Guntur"),
        opt("kakinada", "Kakinada"),
        opt("krishna", "Krishna"),
        opt("kurnool", "Kurnool"),
        opt("markapuram", "Markapuram"),
        opt("nandyal", "Nandyal"),
        opt("nellore", "Nellore"),
        opt("ntr", "NTR"),
        opt("palnadu", "Palnadu"),
        opt("parvathipuram_manyam", "Parvathipuram Manyam"),
        opt("polavaram", "Polavaram"),
        opt("prakasam", "Prakasam"),
        opt("srikakulam", "Srikakulam"),
        opt("sri_sathya_sai", "Sri Sathya Sai"),
        opt("tirupati", "Tirupati"),
        opt("visakhapatnam", "Visakhapatnam"),
        opt("vizianagaram", "Vizianagaram"),
        opt("west_godavari", "West Godavari"),
        opt("ysr_kadapa", "YSR Kadapa"),
    )

    // ── Gujarat (34) ────────────────────────────────────────────────
    private val gujarat: List<PartnerPreferences.Option> = listOf(
        opt("banaskantha", "Banaskantha"),
        opt("aravalli", "Aravalli"),
        opt("patan", "Patan"),
        opt("gandhinagar", "Gandhinagar"),
        opt("mehsana", "Mehsana"),
        opt("sabarkantha", "Sabarkantha"),
        opt("vav_tharad", "Vav-Tharad"),
        opt("ahmedabad", "Ahmedabad"),
        opt("anand", "Anand"),
        opt("chhota_udaipur", "Chhota Udaipur"),
        opt("dahod", "Dahod"),
        opt("kheda", "Kheda"),
        opt("mahisagar", "Mahisagar"),
        opt("panchmahal", "Panchmahal"),
        opt("vadodara", "Vadodara"),
        opt("surat", "Surat"),
        opt("bharuch", "Bharuch"),
        opt("dang", "Dang"),
        opt("narmada", "Narmada"),
        opt("navsari", "Navsari"),
        opt("tapi", "Tapi"),
        opt("valsad", "Valsad"),
        opt("rajkot", "Rajkot"),
        opt("amreli", "Amreli"),
        opt("bhavnagar", "Bhavnagar"),
        opt("botad", "Botad"),
        opt("devbhoomi_dwarka", "Devbhoomi Dwarka"),
        opt("gir_somnath", "Gir Somnath"),
        opt("jamnagar", "Jamnagar"),
        opt("junagadh", "Junagadh"),
        opt("kutch", "Kutch"),
        opt("morbi", "Morbi"),
        opt("porbandar", "Porbandar"),
        opt("surendranagar", "Surendranagar"),
    )

    // ── Rajasthan (41) ──────────────────────────────────────────────
    private val rajasthan: List<PartnerPreferences.Option> = listOf(
        opt("ajmer", "Ajmer"),
        opt("alwar", "Alwar"),
        opt("balotra", "Balotra"),
        opt("banswara", "Banswara"),
        opt("baran", "Baran"),
        opt("barmer", "Barmer"),
        opt("beawar", "Beawar"),
        opt("bharatpur", "Bharatpur"),
        opt("bhilwara", "Bhilwara"),
        opt("bikaner", "Bikaner"),
        opt("bundi", "Bundi"),
        opt("chittorgarh", "Chittorgarh"),
        opt("churu", "Churu"),
        opt("dausa", "Dausa"),
        opt("deeg", "Deeg"),
        opt("didwana_kuchaman", "Didwana-Kuchaman"),
        opt("dholpur", "Dholpur"),
        opt("dungarpur", "Dungarpur"),
        opt("hanumangarh", "Hanumangarh"),
        opt("jaipur", "Jaipur"),
        opt("jaisalmer", "Jaisalmer"),
        opt("jalore", "Jalore"),
        opt("jhalawar", "Jhalawar"),
        opt("jhunjhunu", "Jhunjhunu"),
        opt("jodhpur", "Jodhpur"),
        opt("karauli", "Karauli"),
        opt("khairthal_tijara", "Khairthal-Tijara"),
        opt("kota", "Kota"),
        opt("kotputli_behror", "Kotputli-Behror"),
        opt("nagaur", "Nagaur"),
        opt("pali", "Pali"),
        opt("phalodi", "Phalodi"),
        opt("pratapgarh_rj", "Pratapgarh"),
        opt("rajsamand", "Rajsamand"),
        opt("salumbar", "Salumbar"),
        opt("sawai_madhopur", "Sawai Madhopur"),
        opt("sikar", "Sikar"),
        opt("sirohi", "Sirohi"),
        opt("sri_ganganagar", "Sri Ganganagar"),
        opt("tonk", "Tonk"),
        opt("udaipur", "Udaipur"),
    )

    // ── Delhi (13 districts) ────────────────────────────────────────
    private val delhiDistricts: List<PartnerPreferences.Option> = listOf(
        opt("central_delhi", "Central Delhi"),
        opt("central_north_delhi", "Central North Delhi"),
        opt("east_delhi", "East Delhi"),
        opt("new_delhi", "New Delhi"),
        opt("north_delhi", "North Delhi"),
        opt("north_east_delhi", "North East Delhi"),
        opt("north_west_delhi", "North West Delhi"),
        opt("old_delhi", "Old Delhi"),
        opt("outer_north_delhi", "Outer North Delhi"),
        opt("south_delhi", "South Delhi"),
        opt("south_east_delhi", "South East Delhi"),
        opt("south_west_delhi", "South West Delhi"),
        opt("west_delhi", "West Delhi"),
    )

    // ── Punjab (23) ─────────────────────────────────────────────────
    private val punjab: List<PartnerPreferences.Option> = listOf(
        opt("amritsar", "Amritsar"),
        opt("barnala", "Barnala"),
        opt("bathinda", "Bathinda"),
        opt("faridkot", "Faridkot"),
        opt("fatehgarh_sahib", "Fatehgarh Sahib"),
        opt("firozpur", "Firozpur"),
        opt("fazilka", "Fazilka"),
        opt("gurdaspur", "Gurdaspur"),
        opt("hoshiarpur", "Hoshiarpur"),
        opt("jalandhar", "Jalandhar"),
        opt("kapurthala", "Kapurthala"),
        opt("ludhiana", "Ludhiana"),
        opt("malerkotla", "Malerkotla"),
        opt("mansa", "Mansa"),
        opt("moga", "Moga"),
        opt("sri_muktsar_sahib", "Sri Muktsar Sahib"),
        opt("pathankot", "Pathankot"),
        opt("patiala", "Patiala"),
        opt("rupnagar", "Rupnagar"),
        opt("mohali", "Sahibzada Ajit Singh Nagar (Mohali)"),
        opt("sangrur", "Sangrur"),
        opt("nawanshahr", "Shaheed Bhagat Singh Nagar (Nawanshahr)"),
        opt("tarn_taran", "Tarn Taran"),
    )

    // ── Haryana (23) ────────────────────────────────────────────────
    private val haryana: List<PartnerPreferences.Option> = listOf(
        opt("ambala", "Ambala"),
        opt("kurukshetra", "Kurukshetra"),
        opt("panchkula", "Panchkula"),
        opt("yamunanagar", "Yamunanagar"),
        opt("faridabad", "Faridabad"),
        opt("nuh", "Nuh"),
        opt("palwal", "Palwal"),
        opt("gurugram", "Gurugram"),
        opt("mahendragarh", "Mahendragarh"),
        opt("rewari", "Rewari"),
        opt("hisar", "Hisar"),
        opt("fatehabad", "Fatehabad"),
        opt("jind", "Jind"),
        opt("sirsa", "Sirsa"),
        opt("karnal", "Karnal"),
        opt("kaithal", "Kaithal"),
        opt("panipat", "Panipat"),
        opt("rohtak", "Rohtak"),
        opt("bhiwani", "Bhiwani"),
        opt("charkhi_dadri", "Charkhi Dadri"),
        opt("jhajjar", "Jhajjar"),
        opt("sonipat", "Sonipat"),
        opt("hansi", "Hansi"),
    )

    /** The single generic fallback district, appended to every district list. */
    private val notListedYet = listOf(opt(OTHER_DISTRICT, "Other / not listed"))

    /** state id → its districts (states absent here get [notListedYet]). */
    private val districts: Map<String, List<PartnerPreferences.Option>> = mapOf(
        "kerala" to kerala,
        "tamil_nadu" to tamilNadu,
        "karnataka" to karnataka,
        "maharashtra" to maharashtra,
        "telangana" to telangana,
        "andhra_pradesh" to andhraPradesh,
        "gujarat" to gujarat,
        "rajasthan" to rajasthan,
        "delhi" to delhiDistricts,
        "punjab" to punjab,
        "haryana" to haryana,
    )

    /**
     * Every district across all listed states plus the
     * "Other / not listed" fallback.
     */
    val allDistricts: List<PartnerPreferences.Option> =
        districts.values.flatten() + notListedYet

    /**
     * Districts for [stateId]: the state's own list plus the
     * "Other / not listed" fallback. Unknown ids yield only the fallback.
     */
    fun districtsOf(stateId: String?): List<PartnerPreferences.Option> =
        districts[stateId]?.plus(notListedYet) ?: notListedYet
}
