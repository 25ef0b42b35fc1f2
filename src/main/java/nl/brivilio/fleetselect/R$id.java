package nl.brivilio.fleetselect;

/**
 * View IDs. Values are unique within this class and ascend with the names, with gaps left between
 * them. Being static final ints, they are inlined into every class that uses them, so a changed
 * value only takes effect in code compiled against it.
 */
public final class R$id {
	/**
	 * Private so this constant holder is never instantiated.
	 */
	private R$id() {
	}

	public static final int aboutTextView = 2131296266;

	public static final int accessoriesList = 2131296301;

	public static final int addNewNoteTextView = 2131296326;

	public static final int addressTextView = 2131296327;

	public static final int agreeBtn = 2131296330;

	public static final int alertAddLayout = 2131296331;

	public static final int alertListLayout = 2131296332;

	public static final int alertListScrollView = 2131296333;

	public static final int alertResultsLayout = 2131296334;

	public static final int backBtn = 2131296350;

	public static final int backgroundDefaultImageView = 2131296351;

	public static final int badConnectionLabel = 2131296353;

	public static final int bid1Btn = 2131296359;

	public static final int bid1Label = 2131296360;

	public static final int bid1Layout = 2131296361;

	public static final int bid2Btn = 2131296362;

	public static final int bid2Label = 2131296363;

	public static final int bid2Layout = 2131296364;

	public static final int bid3Btn = 2131296365;

	public static final int bid3Label = 2131296366;

	public static final int bid3Layout = 2131296367;

	public static final int bidAgentEditText = 2131296368;

	public static final int bidAgentInfoTextView = 2131296369;

	public static final int bidAgentLayout = 2131296370;

	public static final int bidAgentRemoveTextView = 2131296371;

	public static final int bidAgentSubmitTextView = 2131296372;

	public static final int bidAgentTextView = 2131296373;

	public static final int bidBtnsLayout = 2131296374;

	public static final int bidEditText = 2131296375;

	public static final int bidStatusLabel = 2131296376;

	public static final int bidStatusLayout = 2131296377;

	public static final int bidSubmitTextView = 2131296378;

	public static final int bidTextView = 2131296379;

	public static final int biddingClosedLabel = 2131296380;

	public static final int biddingClosedLayout = 2131296381;

	public static final int biddingEndedLabel = 2131296382;

	public static final int biddingWillStartLabel = 2131296383;

	public static final int bookmarkBtn = 2131296385;

	public static final int bottomBar = 2131296387;

	public static final int bottomLayout = 2131296388;

	public static final int btnLayout = 2131296393;

	public static final int btnOK = 2131296394;

	/**
	 * button, text, textView and image are separate IDs, so a lookup with one never finds a view
	 * tagged with another.
	 */
	public static final int button = 2131296395;

	public static final int carInfoLayout = 2131296400;

	public static final int carTitleLabel = 2131296401;

	public static final int carWebImageView = 2131296402;

	public static final int centerBar = 2131296405;

	public static final int closeTextView = 2131296417;

	public static final int contactBtn = 2131296422;

	public static final int contactIconsLayout = 2131296423;

	public static final int contentInnerLayout = 2131296425;

	public static final int contentLayout = 2131296426;

	public static final int contentLayoutObservableScrollView = 2131296427;

	public static final int contentScrollView = 2131296429;

	public static final int content_frame = 2131296430;

	public static final int currentBidsLayout = 2131296433;

	public static final int currentBidsRefreshTextView = 2131296434;

	public static final int currentBidsValueTextView = 2131296435;

	public static final int currentPhotoTextView = 2131296436;

	public static final int customToolBar = 2131296440;

	public static final int damageBlueprint1ContainerLayout = 2131296441;

	public static final int damageBlueprint1ImageView = 2131296442;

	public static final int damageBlueprint1RelativeLayout = 2131296443;

	public static final int damageBlueprint2ContainerLayout = 2131296444;

	public static final int damageBlueprint2ImageView = 2131296445;

	public static final int damageBlueprint2RelativeLayout = 2131296446;

	public static final int damageBlueprintView = 2131296447;

	public static final int damageListContainerView = 2131296448;

	public static final int damageListScrollView = 2131296449;

	public static final int damageRowsLayout = 2131296450;

	public static final int damageRowsScrollView = 2131296451;

	public static final int damageSwitchBtn = 2131296452;

	public static final int debugScrollView = 2131296455;

	public static final int debugTextView = 2131296456;

	public static final int deleteNotesTextView = 2131296461;

	public static final int descriptionTextView = 2131296464;

	public static final int devToolsBtn = 2131296465;

	public static final int devToolsLayout = 2131296466;

	public static final int emailAddressTextField = 2131296488;

	public static final int emailBtn = 2131296489;

	public static final int emailLabel = 2131296490;

	public static final int emailLayout = 2131296491;

	public static final int emailTextView = 2131296492;

	public static final int eraseBtn = 2131296495;

	public static final int errorLayout = 2131296496;

	public static final int errorMessageTextView = 2131296497;

	public static final int errorTextView = 2131296498;

	public static final int exportNotesTextView = 2131296501;

	public static final int facebookBtn = 2131296502;

	public static final int filterBtn = 2131296506;

	public static final int filterItemTextView = 2131296507;

	public static final int filterItemsView = 2131296508;

	public static final int filterLayout = 2131296509;

	public static final int filterTextView = 2131296510;

	public static final int filterTitleTextView = 2131296511;

	public static final int finalStatusLabel = 2131296512;

	public static final int fsVersionTextView = 2131296517;

	public static final int gridViewPhotos = 2131296523;

	public static final int headerImageView = 2131296527;

	public static final int headerLayout = 2131296528;

	public static final int headerTextView = 2131296529;

	public static final int headerView = 2131296530;

	public static final int highestBidLabel = 2131296531;

	public static final int highestBidTitleLabel = 2131296532;

	public static final int image = 2131296543;

	public static final int imageCurrentTextView = 2131296544;

	public static final int imageView = 2131296545;

	public static final int imageViewPager = 2131296546;

	public static final int imageViewerLayout = 2131296547;

	public static final int incidentCurrentTextView = 2131296550;

	/**
	 * incidentCurrentTextView2 has its own value and does not alias incidentCurrentTextView.
	 */
	public static final int incidentCurrentTextView2 = 2131296551;

	public static final int infoBtn = 2131296554;

	public static final int infoHeaderLabel = 2131296555;

	public static final int infoLabel = 2131296556;

	public static final int infoTextView = 2131296557;

	public static final int isBTWLabel = 2131296559;

	public static final int isFavoriteTextView = 2131296560;

	public static final int itemDetailLayout = 2131296562;

	public static final int kenmerkenLayout = 2131296565;

	public static final int lastSecondsLabel = 2131296566;

	public static final int legendaTextView = 2131296570;

	public static final int licenseTitleTextView = 2131296571;

	public static final int licenseWebView = 2131296572;

	public static final int licensesListLayout = 2131296573;

	public static final int limitReachedImageView = 2131296575;

	public static final int loadingInnerLayout = 2131296581;

	public static final int loadingLayout = 2131296582;

	public static final int loadingProgressBar = 2131296583;

	public static final int loginLogoutTextView = 2131296584;

	public static final int logoImageView = 2131296585;

	public static final int mainInfoView = 2131296586;

	public static final int mainLayout = 2131296587;

	public static final int mainListView = 2131296588;

	public static final int mapsTextView = 2131296589;

	public static final int mediaTabLayout = 2131296592;

	public static final int menuBar = 2131296594;

	public static final int menuBarLayout = 2131296595;

	public static final int newNoteEditText = 2131296603;

	public static final int nextBtn = 2131296604;

	public static final int nextTextView = 2131296605;

	public static final int noAuctionsView = 2131296606;

	public static final int noImageView = 2131296607;

	public static final int noPhotosTextView = 2131296608;

	public static final int notesBtn = 2131296613;

	public static final int notesLayout = 2131296614;

	public static final int omschrijvingTextView = 2131296619;

	public static final int overlayContentFrame = 2131296624;

	public static final int overlayLayout = 2131296625;

	public static final int paddingViewBelowRainbowImageView = 2131296628;

	public static final int paddingViewLeft = 2131296629;

	public static final int phoneBtn = 2131296637;

	public static final int popupContentLayout = 2131296638;

	public static final int popupWindowLayout = 2131296639;

	public static final int positionTextView = 2131296641;

	public static final int previousBtn = 2131296643;

	public static final int previousTextView = 2131296644;

	public static final int pricesBtn = 2131296645;

	public static final int progressBar = 2131296646;

	/**
	 * progressBar, progressBar1 and progressBarBig are three distinct IDs.
	 */
	public static final int progressBar1 = 2131296647;

	public static final int progressBarBig = 2131296648;

	public static final int pushAuctionsBeforeMinutesTextView = 2131296651;

	public static final int pushAuctionsCheckBox = 2131296652;

	public static final int pushAuctionsTextView = 2131296653;

	public static final int pushOverbiddenCheckBox = 2131296654;

	public static final int pushOverbiddenTextView = 2131296655;

	public static final int pushSearchProfileCheckBox = 2131296656;

	public static final int pushSearchProfileTextView = 2131296657;

	public static final int qrCodeImageView = 2131296658;

	public static final int rainbowImageView = 2131296660;

	public static final int reducedLimitBtn = 2131296663;

	public static final int registerLayout = 2131296664;

	public static final int registerScrollView = 2131296665;

	public static final int registeredInfoLabel = 2131296666;

	public static final int registeredLayout = 2131296667;

	public static final int registeredRulesHeaderLabel = 2131296668;

	public static final int registeredRulesLabel = 2131296669;

	public static final int resultLayout = 2131296670;

	public static final int rulesHeaderLabel = 2131296676;

	public static final int rulesLabel = 2131296677;

	public static final int screenNextBtn = 2131296682;

	public static final int screenPreviousBtn = 2131296683;

	public static final int screenSwitchLayout = 2131296684;

	public static final int searchBtn = 2131296688;

	public static final int searchByLicenseNumberBtn = 2131296689;

	public static final int searchByLicenseNumberTextView = 2131296690;

	public static final int searchByLicenseNumberTitleTextView = 2131296691;

	public static final int selectedTextView = 2131296703;

	public static final int sendAlertsTextView = 2131296704;

	public static final int shareBtn = 2131296705;

	public static final int shareTextView = 2131296706;

	public static final int showPhysicalAuctionsBtn = 2131296712;

	public static final int showSlotCarsTextView = 2131296713;

	public static final int showWebsiteTextView = 2131296715;

	public static final int sliderLayout = 2131296718;

	public static final int sliderPointerImageView = 2131296719;

	public static final int sortBtn = 2131296720;

	public static final int sortTextView = 2131296721;

	public static final int sortTitleTextView = 2131296722;

	public static final int stageBackgroundView = 2131296735;

	public static final int stageLayout = 2131296736;

	public static final int submitBtn = 2131296746;

	public static final int tab3Layout = 2131296749;

	public static final int tab3TextView = 2131296750;

	public static final int tab4Layout = 2131296751;

	public static final int tab4LoadingView = 2131296752;

	public static final int tab5InnerLayout = 2131296753;

	public static final int tab5Layout = 2131296754;

	public static final int tabBar = 2131296755;

	public static final int taxInfoLayout = 2131296770;

	public static final int taxRefundOnExportBtn = 2131296771;

	public static final int telTextView = 2131296772;

	public static final int text = 2131296773;

	public static final int textView = 2131296777;

	public static final int timeLayout = 2131296780;

	public static final int timeRemainingLabel = 2131296781;

	public static final int timeRemainingTitleLabel = 2131296782;

	public static final int titleLabel = 2131296785;

	public static final int titleTextView = 2131296786;

	public static final int toggleAutoScrollButton = 2131296789;

	public static final int togglePhysicalAuctionsBtn = 2131296790;

	public static final int toolBar = 2131296791;

	public static final int toolBarItemsLayout = 2131296792;

	public static final int totalImageViewerLayout = 2131296795;

	public static final int totalLayout = 2131296796;

	public static final int totalTextView = 2131296797;

	public static final int tryAgainTextView = 2131296808;

	public static final int typePickerLayout = 2131296809;

	public static final int unregisterBtn = 2131296812;

	public static final int usernameHeaderLabel = 2131296815;

	public static final int usernameLabel = 2131296816;

	public static final int webView = 2131296825;

	public static final int webViewLayout = 2131296826;

	public static final int webViewProgressBar = 2131296827;

	public static final int welcomeTextView = 2131296828;
}
