package nl.brivilio.fleetselect;

/**
 * Drawable resource IDs. Every name maps to a distinct value, and values ascend with the names.
 */
public final class R$drawable {
	private R$drawable() {
	}

	/**
	 * bidslider_flag and bidslider_flag_1 to _4 are five separate IDs with consecutive values, so
	 * each variant must be referenced by its own constant.
	 */
	public static final int bidslider_flag = 2131165263;

	public static final int bidslider_flag_1 = 2131165264;

	public static final int bidslider_flag_2 = 2131165265;

	public static final int bidslider_flag_3 = 2131165266;

	public static final int bidslider_flag_4 = 2131165267;

	public static final int bidslider_point = 2131165268;

	public static final int border_except_bottom = 2131165269;

	public static final int border_top = 2131165270;

	public static final int car_icon = 2131165279;

	public static final int damage_viewer_no_image = 2131165299;

	public static final int flag_eu = 2131165300;

	public static final int fys_auc_calendar = 2131165301;

	public static final int fysical_auction_white = 2131165302;

	public static final int gray_background_btn = 2131165305;

	public static final int grid_view_loading_white = 2131165306;

	public static final int hammer = 2131165307;

	public static final int header_logo = 2131165308;

	public static final int ic_stat_hammer = 2131165310;

	public static final int icn_favo_active = 2131165311;

	public static final int icn_favo_inactive = 2131165312;

	public static final int limit_reached_flag = 2131165313;

	/**
	 * Each size-suffixed loading_ and no_image_ entry is its own ID; none of them selects the
	 * others.
	 */
	public static final int loading_132x99 = 2131165314;

	public static final int loading_200x150 = 2131165315;

	public static final int loading_264x198 = 2131165316;

	public static final int no_image_132x99 = 2131165317;

	public static final int no_image_200x150 = 2131165318;

	public static final int no_image_264x198 = 2131165319;

	public static final int number_on_blueprint_bg_active = 2131165332;

	public static final int number_on_blueprint_bg_inactive = 2131165333;

	public static final int progressbar_background = 2131165334;

	public static final int rainbow = 2131165335;

	public static final int reduced_limit = 2131165336;

	public static final int rounded_corners_white = 2131165337;

	public static final int table_row = 2131165338;

	public static final int table_row_down = 2131165339;

	public static final int table_row_mid = 2131165340;

	public static final int table_row_single = 2131165341;

	public static final int table_row_up = 2131165342;

	public static final int triangle_down = 2131165346;

	public static final int triangle_up = 2131165347;

	public static final int wheel_bg = 2131165348;

	public static final int wheel_val = 2131165349;
}
