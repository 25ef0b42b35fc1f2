package nl.brivilio.fleetselect;

/**
 * String resource IDs, not text; the text is resolved from resources at use.
 */
public final class R$string {
	private R$string() {
	}

	public static final int afmelden = 2131689499;

	public static final int com_google_firebase_crashlytics_mapping_file_id = 2131689502;

	public static final int crash_toast_text = 2131689521;

	public static final int default_web_client_id = 2131689522;

	public static final int emailaddress = 2131689523;

	public static final int firebase_database_url = 2131689525;

	public static final int gcm_defaultSenderId = 2131689526;

	public static final int gebruikersnaam = 2131689527;

	public static final int google_api_key = 2131689528;

	public static final int google_app_id = 2131689529;

	public static final int google_crash_reporting_api_key = 2131689530;

	public static final int google_storage_bucket = 2131689531;

	public static final int legenda = 2131689532;

	public static final int notities_exporteren = 2131689534;

	public static final int notities_verwijderen = 2131689535;

	public static final int ontwikkelaar_privacybeleid_licenties = 2131689536;

	public static final int opslaan = 2131689537;

	public static final int project_id = 2131689538;

	public static final int wis_filter = 2131689541;
}
