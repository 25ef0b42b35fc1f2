package nl.brivilio.fleetselect;

/**
 * Layout resource IDs, one per layout name, ascending with the names.
 */
public final class R$layout {
	private R$layout() {
	}

	public static final int action_bar_custom = 2131492892;

	public static final int agenda_activity = 2131492893;

	public static final int bidding_fragment = 2131492894;

	public static final int contact_fragment = 2131492895;

	public static final int damage_detail_activity = 2131492897;

	public static final int dialog = 2131492898;

	public static final int drop_down_item_view = 2131492899;

	public static final int filter_item_btn_text_view = 2131492900;

	public static final int filter_item_text_view = 2131492901;

	public static final int filter_list_item = 2131492902;

	public static final int image_and_title_button = 2131492903;

	public static final int image_overview_layout = 2131492904;

	public static final int item = 2131492905;

	public static final int item_detail_activity = 2131492906;

	public static final int item_detail_damage_fragment = 2131492907;

	public static final int item_notes_activity = 2131492908;

	public static final int license_item = 2131492909;

	public static final int licenses = 2131492910;

	public static final int loading_screen_activity = 2131492911;

	public static final int main_activity = 2131492912;

	public static final int registration_activity = 2131492928;

	public static final int search_fields_activity = 2131492929;

	public static final int search_results_activity = 2131492930;

	public static final int settings_activity = 2131492934;

	public static final int sort_fragment = 2131492935;

	public static final int spider_activity = 2131492936;

	public static final int stage_activity = 2131492937;

	/**
	 * stage_activity_old is a separate ID from stage_activity, so switching layouts means
	 * switching the constant.
	 */
	public static final int stage_activity_old = 2131492938;

	public static final int stage_car_layout = 2131492939;

	public static final int veiling_information_fragment = 2131492941;

	public static final int visit_physical_auctions_activity = 2131492943;

	public static final int web_view_activity = 2131492944;

	public static final int wheel_text_item = 2131492945;
}
