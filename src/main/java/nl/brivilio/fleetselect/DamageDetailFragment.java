/*
 * Shows a damage report as a photo pager, an optional floor plan with up to two blueprint images
 * carrying numbered markers, and a scrolling list of incident cards with their damaged parts.
 * onActivityCreated parses the JSON argument, concatenates every damage's images into one pager
 * sequence, loads the blueprints and builds the cards and markers. The pager, the list and the
 * markers are kept in step through the shared currentGroupNo and currentDamageIndex. A page change
 * updates the counter, the buttons and the highlights, and then scrolls the list. Dragging the
 * list, or tapping a card or a marker, moves the pager to the first image of that group. Most
 * navigation finds a group's first page by adding up the imageArray lengths of the damages that
 * come before it.
 */
package nl.brivilio.fleetselect;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.viewpager.widget.ViewPager;

import coil.Coil;
import coil.ImageLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import coil.request.ImageRequest;

/**
 * Expects a string argument "object" holding the JSON detail object. Views are wired in
 * onActivityCreated, so every helper that calls getView() relies on the fragment's view already
 * existing.
 */
public class DamageDetailFragment extends Fragment implements OnClickListener {
	protected static String TAG = "ItemDetailDamageFragment";

	/**
	 * Stays null if the "object" argument is not valid JSON; the parse exception is only printed.
	 */
	private JSONObject detailObject;
	/**
	 * Group number of the damage the pager is on. It is set to the first damage while cards are
	 * built, then rewritten by page changes, card and marker taps and list dragging. While it is
	 * null, the previous and next buttons step one page at a time instead of jumping by group.
	 */
	private String currentGroupNo;
	/**
	 * Index into damages of the current damage. buildStatistics uses it to count the images inside
	 * that damage and to number it from 1.
	 */
	private int currentDamageIndex;

	/**
	 * Damage JSON objects in display order. Each holds an "imageArray" whose entries are HashMaps
	 * with an "imageUrl", and an "itemArray" of JSON items. The pager pages are these images
	 * concatenated in this order, so page p belongs to the first damage whose running image total
	 * exceeds p.
	 */
	private ArrayList<JSONObject> damages;
	/**
	 * One map per incident card, with keys incidentLayout, incidentHeaderLayout, counter (the
	 * damage index) and groupNo. It is used for scrolling the list, syncing the pager and
	 * highlighting headers.
	 */
	private ArrayList<HashMap<String, Object>> incidentEntries;
	/**
	 * One map per floor plan marker, with keys textView, counter and groupNo.
	 * updateNavigationState uses it to recolour the marker of the current group.
	 */
	private ArrayList<HashMap<String, Object>> damageMarkerEntries;

	/**
	 * Blueprint ids shown in the left and right panes. An item gets a marker only when its
	 * blueprint id equals one of these two.
	 */
	private String firstBlueprintImageId;
	private String secondBlueprintImageId;
	/**
	 * Set just before a pager move caused by dragging the list. The resulting onPageSelected then
	 * resets it and skips scrollToCurrentIncident, so the list does not scroll again in response
	 * to its own drag.
	 */
	private boolean suppressScrollOnPageChange;

	/**
	 * Keys of the map returned by buildStatistics.
	 */
	private final String imagesKey = "STATS_KEY_IMAGES";
	private final String incidentsKey = "STATS_KEY_INCIDENTS";
	private final String realImagesKey = "STATS_KEY_REAL_IMAGES";
	private final String currentRealImageKey = "STATS_KEY_CURRENT_REAL_IMAGE";
	private final String currentIncidentImageKey = "STATS_KEY_CURRENT_INCIDENT_IMAGE";
	private final String currentIncidentImagesTotalKey = "STATS_KEY_CURRENT_INCIDENT_IMAGES_TOTAL";
	private final String totalDamagesKey = "STATS_KEY_TOTAL_NUMBER_OF_DAMAGES";
	private final String currentDamageKey = "STATS_KEY_CURRENT_DAMAGE";
	/**
	 * Placeholder URL handed to buildDamageReportList. A page whose URL equals it counts as having
	 * no photo: it is left out of the photo count and the real-image statistics, and it shows the
	 * "geen foto's" message.
	 */
	private final String noImageUrl = "file:///android_res/drawable/damage_viewer_no_image.png";

	/**
	 * Adds a one-pixel grey line that is indented 13dp on the left only. The method is static
	 * because it needs nothing but the passed context.
	 */
	private static void addDivider(Context context, LinearLayout linearLayout) {
		View divider = new View(context);
		divider.setBackgroundColor(Color.parseColor("#c8c8c8"));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				1);
		params.leftMargin = FleetApi.dpToPx(context, 13);
		linearLayout.addView(divider, params);
	}

	/**
	 * Grey band added once above the first acceptable card and once above the first non-acceptable
	 * card.
	 */
	private void addSectionHeader(LinearLayout parentLayout, String title) {
		TextView header = new TextView(getActivity());
		header.setBackgroundColor(Color.parseColor("#EEEEEE"));
		header.setTextColor(Color.parseColor("#222222"));
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		FleetApi.applyLinkStyleBold(getActivity(), header, true);
		header.setText(title);
		header.setPadding(
				FleetApi.dpToPx(getActivity(), 16),
				FleetApi.dpToPx(getActivity(), 5),
				FleetApi.dpToPx(getActivity(), 16),
				FleetApi.dpToPx(getActivity(), 5));
		parentLayout.addView(header, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Coloured title, used above the free-text remarks of the whole report.
	 */
	private void addSectionTitle(LinearLayout parentLayout, String title) {
		TextView header = new TextView(getActivity());
		header.setTextColor(FleetApi.getPrimaryColor());
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		FleetApi.applyLinkStyleBold(getActivity(), header, true);
		header.setText(title);
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParameters.setMargins(
				FleetApi.dpToPx(getActivity(), 13),
				FleetApi.dpToPx(getActivity(), 10),
				FleetApi.dpToPx(getActivity(), 13),
				0);
		parentLayout.addView(header, layoutParameters);
	}

	private void addDefaultText(LinearLayout parentLayout, String content) {
		addSizedText(parentLayout, content, 13);
	}

	/**
	 * Adds a full-width text block in a fixed dark colour with 13dp side margins; the font size is
	 * given in sp.
	 */
	private void addSizedText(LinearLayout parentLayout, String content, int fontSize) {
		TextView text = new TextView(getActivity());
		text.setText(content);
		text.setTextColor(Color.parseColor("#08253f"));
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		FleetApi.applyLinkStyle(getActivity(), text);
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParameters.setMargins(
				FleetApi.dpToPx(getActivity(), 13),
				FleetApi.dpToPx(getActivity(), 5),
				FleetApi.dpToPx(getActivity(), 13),
				FleetApi.dpToPx(getActivity(), 8));
		parentLayout.addView(text, layoutParameters);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns only the inflated layout; all views are wired in onActivityCreated, once the
		// view exists.
		return inflater.inflate(R.layout.item_detail_damage_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			// getArguments() must contain "object", otherwise the call on the missing bundle or
			// string fails before the catch.
			detailObject = new JSONObject(getArguments().getString("object"));
		} catch (JSONException exception) {
			exception.printStackTrace();
		}

		// Gives the three navigation buttons and the counter the plain link style.
		FleetApi.applyPlainLinkStyleToViews(getActivity(),
				getView().findViewById(R.id.previousButton),
				getView().findViewById(R.id.toggleButton),
				getView().findViewById(R.id.nextButton),
				getView().findViewById(R.id.counterTextView));

		getView().findViewById(R.id.previousButton).setOnClickListener(this);
		getView().findViewById(R.id.toggleButton).setOnClickListener(this);
		getView().findViewById(R.id.nextButton).setOnClickListener(this);

		// The damages list is built outside this class from the detail object; noImageUrl is
		// passed in so that damages without photos can get placeholder images.
		ArrayList<JSONObject> loadedDamages = FleetApi.buildDamageReportList(getActivity(), detailObject, noImageUrl);
		damages = loadedDamages;

		ArrayList<String> blueprintImageIds = new ArrayList<>();
		ArrayList<String> imageUrls = new ArrayList<>();

		// First pass: collects every image URL in damage order, which becomes the pager's page
		// list, and the distinct non-empty blueprint ids used by any item. Null image entries are
		// skipped here.
		for (int damageIndex = 0; damageIndex < damages.size(); damageIndex++) {
			JSONObject damage = damages.get(damageIndex);
			JSONArray imageArray = damage.optJSONArray("imageArray");
			for (int imageIndex = 0; imageIndex < imageArray.length(); imageIndex++) {
				// The imageArray holds HashMap entries rather than JSONObjects, so opt returns the
				// map itself and it is cast.
				@SuppressWarnings("unchecked")
				HashMap<String, Object> imageItem = (HashMap<String, Object>) imageArray.opt(imageIndex);
				if (imageItem != null) {
					imageUrls.add((String) imageItem.get("imageUrl"));
				}
			}

			JSONArray itemArray = damage.optJSONArray("itemArray");
			for (int itemIndex = 0; itemIndex < itemArray.length(); itemIndex++) {
				JSONObject item = itemArray.optJSONObject(itemIndex);
				if (item != null) {
					String blueprintImageId = item.optString("damageBlueprintImageId");
					if (blueprintImageId.length() > 0 && !blueprintImageIds.contains(blueprintImageId)) {
						blueprintImageIds.add(blueprintImageId);
					}
				}
			}
		}

		// Numeric sort
		Collections.sort(blueprintImageIds, new Comparator<String>() {
			@Override
			public int compare(String firstString, String secondString) {
				int first;
				int second;
				// If either id is not an integer, the pair is reported as equal after printing the
				// exception. For "12" and "3" this returns 1, so "3" comes first, unlike plain
				// string order.
				try {
					first = Integer.parseInt(firstString);
					second = Integer.parseInt(secondString);
				} catch (NumberFormatException exception) {
					exception.printStackTrace();
					return 0;
				}
				if (first < second) return -1;
				else if (first > second) return 1;
				else return 0;
			}
		});

		boolean hasBlueprint = false;

		// Only ids that also appear in the shared config's blueprintImageItems get an image.
		// Because the ids are sorted first, the lowest matching id goes to the left pane.
		JSONObject sharedConfig = FleetApi.sharedConfig;
		if (sharedConfig != null) {
			JSONArray blueprintImageItems = sharedConfig.optJSONArray("blueprintImageItems");
			if (blueprintImageItems != null) {
				// Coil loads each blueprint asynchronously straight into its ImageView.
				ImageLoader imageLoader = Coil.imageLoader(requireContext());
				for (String blueprintImageId : blueprintImageIds) {
					for (int itemIndex = 0; itemIndex < blueprintImageItems.length(); itemIndex++) {
						JSONObject blueprintItem = blueprintImageItems.optJSONObject(itemIndex);
						if (blueprintItem != null) {
							String blueprintId = blueprintItem.optString("id");
							if (blueprintId.equals(blueprintImageId)) {
								String imageUrl = blueprintItem.optString("imageUrl");

								// The first match fills the left pane and the second fills the
								// right pane; any later match is ignored.
								if (firstBlueprintImageId == null) {
									firstBlueprintImageId = blueprintImageId;
									ImageView imageView = (ImageView) getView().findViewById(R.id.floorLeftImageView);
									ImageRequest imageRequest = new ImageRequest.Builder(requireContext())
											.data(Uri.parse(imageUrl)).target(imageView).build();
									imageLoader.enqueue(imageRequest);
									hasBlueprint = true;
								} else if (secondBlueprintImageId == null) {
									secondBlueprintImageId = blueprintImageId;
									ImageView imageView = (ImageView) getView().findViewById(R.id.floorRightImageview);
									ImageRequest imageRequest = new ImageRequest.Builder(requireContext())
											.data(Uri.parse(imageUrl)).target(imageView).build();
									imageLoader.enqueue(imageRequest);
									hasBlueprint = true;
								}

								// Stops at the first config entry with this id.
								break;
							}
						}
					}

					// Once both panes are filled there is nothing left to assign.
					if (firstBlueprintImageId != null && secondBlueprintImageId != null) {
						break;
					}
				}
			}
		}

		// With a single blueprint, the left pane takes the full width (weight 10 against 0).
		if (firstBlueprintImageId != null && secondBlueprintImageId == null) {
			LinearLayout.LayoutParams firstImageParams = (LinearLayout.LayoutParams) getView().findViewById(R.id.floorLeftLayout).getLayoutParams();
			firstImageParams.weight = 10;
			LinearLayout.LayoutParams secondImageParams = (LinearLayout.LayoutParams) getView().findViewById(R.id.floorRightLayout).getLayoutParams();
			secondImageParams.weight = 0;
		}

		// Without any blueprint there is no floor plan, so the button that switches to it is
		// hidden.
		if (hasBlueprint == false) {
			getView().findViewById(R.id.toggleButton).setVisibility(View.INVISIBLE);
		}

		final ImageViewPager imagePager = (ImageViewPager) getView().findViewById(R.id.photoPager);
		DamageImageAdapter imageAdapter = new DamageImageAdapter();

		final LinearLayout contentLayout = (LinearLayout) getView().findViewById(R.id.contentLayout);
		final ScrollView contentScrollView = (ScrollView) getView().findViewById(R.id.contentScrollView);

		// While the user drags the list, each ACTION_MOVE checks which card has reached the top.
		// Returning false lets the ScrollView still handle the scroll itself.
		contentScrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					syncPagerToScrolledIncident();
				}
				return false;
			}
		});

		// Set the minimum height of the incident layouts
		ViewTreeObserver viewTreeObserver = contentScrollView.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first call, so the heights are set once,
					// after the first layout gives the scroll view its real height. Each card then
					// becomes at least as tall as the visible list, so even the last card can be
					// scrolled up to the top.
					contentScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					int height = contentScrollView.getHeight();
					// Guards a layout pass that might come before the card list below has been
					// created.
					if (incidentEntries != null) {
						for (HashMap<String, Object> incidentEntry : incidentEntries) {
							View incidentLayout = (View) incidentEntry.get("incidentLayout");
							incidentLayout.setMinimumHeight(height);
						}
					}
				}
			});
		}

		// Starting minimum height for the cards, read from the content layout at this point; the
		// global layout listener later replaces it with the scroll view's height.
		int incidentHeight = contentLayout.getMeasuredHeight();
		incidentEntries = new ArrayList<>();
		damageMarkerEntries = new ArrayList<>();

		boolean hasRemarks = false;
		JSONObject damageReport = detailObject.optJSONObject("damageReport");
		if (damageReport != null) {
			String remarks = damageReport.optString("remarks");
			// The remarks block is added before any card, so it sits at the top of the list.
			if (!remarks.equals("")) {
				addSectionTitle(contentLayout, "Opmerkingen");
				addDefaultText(contentLayout, remarks);
				hasRemarks = true;
			}
		}

		// Three cases. With no damages but remarks, the photo viewer and navigation are hidden and
		// only the remarks remain. With neither, a "Geen data" text is shown. Otherwise one card
		// is built per damage.
		if (damages.size() == 0 && hasRemarks) {
			getView().findViewById(R.id.photoViewerLayout).setVisibility(View.GONE);
			getView().findViewById(R.id.navigationLayout).setVisibility(View.GONE);
		} else if (damages.size() == 0 && !hasRemarks) {
			addDefaultText(contentLayout, "Geen data");
		} else {
			boolean hasAcceptable = false;
			boolean hasNonAcceptable = false;

			for (int damageIndex = 0; damageIndex < damages.size(); damageIndex++) {
				final JSONObject damage = damages.get(damageIndex);
				final String groupNo = damage.optString("groupNo");

				// The first damage becomes current, matching pager page 0 when that damage has
				// images.
				if (currentGroupNo == null) {
					currentGroupNo = groupNo;
					currentDamageIndex = damageIndex;
				}

				// Final copy of the loop index for the click listener.
				final int i = damageIndex;

				LinearLayout incidentLayout = new LinearLayout(getActivity());
				// Jumps the pager to the first page of this card's group. It adds up the image
				// counts of the damages before the first damage with that group number and points
				// currentDamageIndex at that damage. Example: damages with 2, 0 and 3 images and a
				// tap on the third card gives page 2.
				incidentLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						currentDamageIndex = i;
						currentGroupNo = groupNo;

						int totalImagesBeforeIncident = 0;
						for (int j = 0; j < damages.size(); j++) {
							JSONObject damageItem = damages.get(j);
							String damageGroupNo = damageItem.optString("groupNo");
							if (damageGroupNo.equals(groupNo)) {
								currentDamageIndex = j;
								break;
							} else {
								totalImagesBeforeIncident += damageItem.optJSONArray("imageArray").length();
							}
						}

						imagePager.setCurrentItem(totalImagesBeforeIncident, true);
						// Called directly as well, so the tip also shows when the target is the
						// page that is already selected.
						showCurrentImage();
					}
				});

				incidentLayout.setOrientation(LinearLayout.VERTICAL);
				incidentLayout.setMinimumHeight(incidentHeight);
				contentLayout.addView(incidentLayout, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				// The isAcceptable value is compared as the strings "true" and "false"; any other
				// value adds no header. Each header appears only once, above the first card of its
				// kind.
				if (damage.optString("isAcceptable").equals("true") && !hasAcceptable) {
					addSectionHeader(incidentLayout, "Acceptabele schade");
					hasAcceptable = true;
				} else if (damage.optString("isAcceptable").equals("false") && !hasNonAcceptable) {
					addSectionHeader(incidentLayout, "Niet acceptabele schade");
					hasNonAcceptable = true;
				}

				// Counts only real photos: null, empty and placeholder URLs are left out, so a
				// damage whose only page is the placeholder shows no photo count.
				int photoCount = 0;
				JSONArray imageArray = damage.optJSONArray("imageArray");
				for (int imageIndex = 0; imageIndex < imageArray.length(); imageIndex++) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> imageItem = (HashMap<String, Object>) imageArray.opt(imageIndex);
					if (imageItem == null) continue;

					final String imageUrl = (String) imageItem.get("imageUrl");
					if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.equals(noImageUrl)) {
						photoCount++;
					}
				}

				// The header reads "#n van total" with n counted from 1; the returned band is kept
				// so it can be highlighted later.
				LinearLayout incidentHeaderLayout = addIncidentHeader(incidentLayout, String.valueOf(damageIndex + 1), photoCount, false, damages.size());

				JSONArray itemArray = damage.optJSONArray("itemArray");
				for (int itemIndex = 0; itemIndex < itemArray.length(); itemIndex++) {
					JSONObject damageItem = itemArray.optJSONObject(itemIndex);

					// Each item becomes a row of part name and damage type, and may also place a
					// marker on the floor plan.
					String partName = damageItem.optString("partName", "");
					String damageType = damageItem.optString("damageType", "");
					String remarks = damageItem.optString("remarks", "");
					String positionXString = damageItem.optString("positionX", "");
					String positionYString = damageItem.optString("positionY", "");

					// Add marker
					if (positionXString.length() > 0 && positionYString.length() > 0) {
						float positionX = 0;
						float positionY = 0;

						// If parsing fails, the value stays 0, and the check below then skips the
						// marker.
						try {
							positionX = Float.parseFloat(positionXString);
							positionY = Float.parseFloat(positionYString);
						} catch (NumberFormatException exception) {
							exception.printStackTrace();
						}

						float offsetX = 0;
						float offsetY = 0;

						boolean alignBottom = false;
						boolean alignTop = false;
						boolean alignRight = false;
						boolean alignLeft = false;

						// Points within 5% of an edge pin the label to that edge of its box. Near
						// the right or bottom edge the box is also pulled back by 0.07, so that
						// less of it extends past the image.
						if (positionY > 0.95) {
							alignBottom = true;
							offsetY = -0.07f;
						}

						if (positionY < 0.05) {
							alignTop = true;
						}

						if (positionX > 0.95) {
							alignRight = true;
							offsetX = -0.07f;
						}

						if (positionX < 0.05) {
							alignLeft = true;
						}

						String imageId = damageItem.optString("damageBlueprintImageId");

						// A position of exactly 0 on either axis gets no marker, including one
						// left by a failed parse.
						if (imageId.length() > 0 && positionX > 0 && positionY > 0) {
							PercentRelativeLayout percentRelativeLayout = null;

							// Picks the pane whose blueprint id matches; if neither matches, the
							// marker is dropped.
							if (firstBlueprintImageId != null && imageId.equals(firstBlueprintImageId)) {
								percentRelativeLayout = (PercentRelativeLayout) getView().findViewById(R.id.floorLeftPercentRelativeLayout);
							} else if (secondBlueprintImageId != null && imageId.equals(secondBlueprintImageId)) {
								percentRelativeLayout = (PercentRelativeLayout) getView().findViewById(R.id.floorRightPercentRelativeLayout);
							}

							if (percentRelativeLayout != null) {
								final int closureIndex = damageIndex;
								RelativeLayout relativeLayout = new RelativeLayout(getActivity());
								// Uses the same page computation as the card tap, but
								// currentDamageIndex keeps the tapped damage's index. No tip is
								// shown directly; the tip and the list scroll come from
								// onPageSelected when the page changes.
								relativeLayout.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View view) {
										currentDamageIndex = closureIndex;
										currentGroupNo = groupNo;

										int totalImagesBeforeIncident = 0;
										for (int j = 0; j < damages.size(); j++) {
											JSONObject damageItem = damages.get(j);
											String damageGroupNo = damageItem.optString("groupNo");
											if (damageGroupNo.equals(groupNo)) {
												break;
											} else {
												totalImagesBeforeIncident += damageItem.optJSONArray("imageArray").length();
											}
										}

										((ImageViewPager) getView().findViewById(R.id.photoPager)).setCurrentItem(totalImagesBeforeIncident, true);
									}
								});
								// Turning off clipping lets the label draw outside its box when it
								// is pinned to an edge.
								relativeLayout.setClipChildren(false);
								relativeLayout.setClipToPadding(false);

								PercentRelativeLayout.LayoutParams percentLayoutParams = new PercentRelativeLayout.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);

								// The box is 20% wide and 14% high and is normally centred on the
								// point. Example: x 0.5 and y 0.5 give start 0.40 and top 0.43.
								// Example near the right edge: x 0.97 gives start 0.97 - 0.10 -
								// 0.07 = 0.80, so the box ends at 1.00 with the label pinned
								// right.
								PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = percentLayoutParams.getPercentLayoutInfo();
								percentLayoutInfo.startMarginPercent = positionX - 0.10f + offsetX;
								percentLayoutInfo.topMarginPercent = positionY - 0.07f + offsetY;
								percentLayoutInfo.widthPercent = 0.20f;
								percentLayoutInfo.heightPercent = 0.14f;

								percentRelativeLayout.addView(relativeLayout, percentLayoutParams);

								TextView damageTextView = new TextView(getActivity());
								damageTextView.setText(String.valueOf(damageIndex + 1));
								damageTextView.setIncludeFontPadding(false);
								damageTextView.setTextColor(Color.WHITE);
								damageTextView.setBackgroundResource(R.drawable.rounded_marker);
								damageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);

								// Recorded so updateNavigationState can give this marker the
								// primary background while its group is current.
								HashMap<String, Object> damageMarkerEntry = new HashMap<>();
								damageMarkerEntry.put("textView", damageTextView);
								damageMarkerEntry.put("counter", damageIndex);
								damageMarkerEntry.put("groupNo", groupNo);
								damageMarkerEntries.add(damageMarkerEntry);

								RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(
										ViewGroup.LayoutParams.WRAP_CONTENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);

								// Edge flags pin the label to the matching sides of its box; the
								// hasHorizontalRule and hasVerticalRule flags track which axes got
								// a rule.
								boolean hasHorizontalRule = false;
								boolean hasVerticalRule = false;

								if (alignRight) {
									relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
									hasHorizontalRule = true;
								}

								if (alignLeft) {
									relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
									hasHorizontalRule = true;
								}

								if (alignBottom) {
									relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
									hasVerticalRule = true;
								}

								if (alignTop) {
									relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
									hasVerticalRule = true;
								}

								// Any axis without an edge rule is centred instead.
								if (!hasHorizontalRule) {
									relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
								}

								if (!hasVerticalRule) {
									relativeLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
								}

								relativeLayout.addView(damageTextView, relativeLayoutParams);
							}
						}
					}

					// Item remarks are appended to the damage type, so a type T with remarks R
					// shows as "T, R".
					if (remarks != null && !remarks.equals("")) {
						damageType += ", " + remarks;
					}

					// Every row except the last of a card gets a divider below it.
					boolean hasDivider = true;
					if (itemIndex == itemArray.length() - 1) {
						hasDivider = false;
					}

					addItemRow(incidentLayout, partName, damageType, hasDivider);
				}

				// counter holds the damage index; groupNo is the key that the sync and scroll
				// methods match on.
				HashMap<String, Object> incidentEntry = new HashMap<>();
				incidentEntry.put("incidentLayout", incidentLayout);
				incidentEntry.put("incidentHeaderLayout", incidentHeaderLayout);
				incidentEntry.put("counter", damageIndex);
				incidentEntry.put("groupNo", groupNo);
				incidentEntries.add(incidentEntry);
			}
		}

		// Prepare HTML template for photo viewer
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		final int winWidth = displayMetrics.widthPixels;
		// The viewer area is taken as the full screen width and half its height. Example: a
		// 1080x2340 screen gives 1080x1170, and since 1080 < 1170 the image is fitted to the
		// width.
		final int winHeight = displayMetrics.heightPixels / 2;

		AssetManager assetManager = getActivity().getAssets();
		String template = "";
		// Reads the asset one byte at a time and decodes it with the platform's default charset.
		// On an IOException the template stays empty and is still passed to the adapter.
		try (InputStream inputStream = assetManager.open("photo_viewer.html")) {
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			int content = bufferedInputStream.read();
			while (content != -1) {
				byteArrayOutputStream.write((byte) content);
				content = bufferedInputStream.read();
			}
			template = byteArrayOutputStream.toString();

			if (winWidth < winHeight) {
				// replaceAll treats the first argument as a regex, but these placeholders are
				// plain letters. Matching is case-sensitive, so "widthInput" does not touch
				// "winWidthInput".
				template = template.replaceAll("widthInput", "100%");
				template = template.replaceAll("heightInput", "auto");
			} else {
				template = template.replaceAll("widthInput", "auto");
				template = template.replaceAll("heightInput", "100%");
			}

			// The viewer size is written into the template in dp rather than pixels.
			template = template.replaceAll("winHeightInput", String.valueOf(FleetApi.pxToDp(getActivity(), winHeight)));
			template = template.replaceAll("winWidthInput", String.valueOf(FleetApi.pxToDp(getActivity(), winWidth)));
		} catch (IOException exception) {
			exception.printStackTrace();
		}

		// Pages come from imageUrls in damage order, the same order that the index arithmetic in
		// this class assumes.
		imageAdapter.setImages(getActivity(), imageUrls, template);
		imagePager.setAdapter(imageAdapter);
		imagePager.setPageMargin(FleetApi.dpToPx(getActivity(), 5));
		imagePager.setOffscreenPageLimit(0);

		imagePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Runs on every scroll frame, so the counter and highlights follow the pager while
				// it is still moving.
				updateNavigationState();
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

			@Override
			public void onPageSelected(int position) {
				// Navigation state is updated first, so currentGroupNo is set before the tip is
				// shown and before the list is scrolled to the matching card.
				updateNavigationState();
				showCurrentImage();
				if (suppressScrollOnPageChange) {
					suppressScrollOnPageChange = false;
				} else {
					scrollToCurrentIncident();
				}
			}
		});

		imagePager.setCurrentItem(0);
		// Called explicitly so the counter, buttons and highlights are set for the first page
		// without waiting for a page-change callback.
		updateNavigationState();
	}

	protected LinearLayout addIncidentHeader(
			LinearLayout incidentLayout,
			String headerText,
			int photoCount,
			boolean usesPrimaryColor,
			int totalNumberOfDamages) {

		// Two equal halves (weight 1 each out of 2): the number on the left and, if present, the
		// photo count on the right. The one call in this file passes usesPrimaryColor false, so
		// every band starts navy until updateNavigationState highlights one.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setWeightSum(2);
		layout.setBackgroundColor(usesPrimaryColor ? FleetApi.getPrimaryColor() : FleetApi.getNavyColor());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		incidentLayout.addView(layout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView textView = new TextView(getActivity());
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		FleetApi.applyLinkStyleBold(getActivity(), textView, true);
		textView.setText("#" + headerText + " van " + totalNumberOfDamages);
		textView.setPadding(
				FleetApi.dpToPx(getActivity(), 16),
				FleetApi.dpToPx(getActivity(), 5),
				FleetApi.dpToPx(getActivity(), 2),
				FleetApi.dpToPx(getActivity(), 5));
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.weight = 1;
		layout.addView(textView, linearLayoutParams);

		if (photoCount > 0) {
			TextView photoCountTextView = new TextView(getActivity());
			photoCountTextView.setTextColor(Color.WHITE);
			photoCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			FleetApi.applyLinkStyleBold(getActivity(), photoCountTextView, false);
			photoCountTextView.setGravity(Gravity.RIGHT);
			String photoText = "1 foto";
			// Singular for exactly one photo, e.g. "1 foto"; otherwise the plural, e.g. "3
			// foto's".
			if (photoCount != 1) {
				photoText = photoCount + " foto's";
			}
			SpannableString photoString = new SpannableString(photoText);
			photoString.setSpan(new UnderlineSpan(), 0, photoString.length(), 0);
			photoCountTextView.setText(photoString);
			photoCountTextView.setPadding(
					FleetApi.dpToPx(getActivity(), 2),
					FleetApi.dpToPx(getActivity(), 5),
					FleetApi.dpToPx(getActivity(), 5),
					FleetApi.dpToPx(getActivity(), 5));
			LinearLayout.LayoutParams photoCountParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			photoCountParams.weight = 1;
			layout.addView(photoCountTextView, photoCountParams);
		}

		return layout;
	}

	protected void addItemRow(
			LinearLayout parentLayout,
			String label,
			String value,
			boolean hasDivider) {

		// Two columns of width 0 with weight 1 each split the row evenly. The label also keeps a
		// minimum width of 170dp, and both texts may wrap.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setWeightSum(2);
		parentLayout.addView(layout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		TextView labelTextView = new TextView(getActivity());
		labelTextView.setText(label);
		FleetApi.applyTextSizeAndStyle(getActivity(), labelTextView, 14, true);
		labelTextView.setTextColor(Color.parseColor("#4D4D4D"));
		labelTextView.setSingleLine(false);
		labelTextView.setMinimumWidth(FleetApi.dpToPx(getActivity(), 170));
		LinearLayout.LayoutParams labelLinearLayout = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT);
		labelLinearLayout.leftMargin = FleetApi.dpToPx(getActivity(), 13);
		labelLinearLayout.topMargin = FleetApi.dpToPx(getActivity(), 10);
		labelLinearLayout.bottomMargin = FleetApi.dpToPx(getActivity(), 10);
		labelLinearLayout.rightMargin = FleetApi.dpToPx(getActivity(), 2);
		labelLinearLayout.weight = 1;
		layout.addView(labelTextView, labelLinearLayout);

		TextView valueTextView = new TextView(getActivity());
		valueTextView.setText(value);
		valueTextView.setTextColor(FleetApi.getNavyColor());
		FleetApi.applyTextSizeAndStyle(getActivity(), valueTextView, 14, false);
		valueTextView.setSingleLine(false);
		LinearLayout.LayoutParams valueLinearLayout = new LinearLayout.LayoutParams(
				0, ViewGroup.LayoutParams.WRAP_CONTENT);
		valueLinearLayout.leftMargin = FleetApi.dpToPx(getActivity(), 2);
		valueLinearLayout.topMargin = FleetApi.dpToPx(getActivity(), 10);
		valueLinearLayout.rightMargin = FleetApi.dpToPx(getActivity(), 13);
		valueLinearLayout.bottomMargin = FleetApi.dpToPx(getActivity(), 10);
		valueLinearLayout.weight = 1;
		layout.addView(valueTextView, valueLinearLayout);

		// The divider is added to the parent, below the row, not inside it.
		if (hasDivider) {
			addDivider(getActivity(), parentLayout);
		}
	}

	// Handles the previous and next buttons and the toggle between the photos and the floor plan
	@Override
	public void onClick(View view) {
		// In photo mode with a current group, previous jumps to the last image of the group before
		// the current one. Example: groups A with 2 images and B with 3, current B: the sum is 2,
		// so page 1 is shown. In the first group the sum is 0 and nothing happens.
		if (view.getId() == R.id.previousButton) {
			ImageViewPager imagePager = (ImageViewPager) getView().findViewById(R.id.photoPager);
			if (currentGroupNo != null && getView().findViewById(R.id.photoFrameLayout).getVisibility() == View.VISIBLE) {
				int totalImagesForGroup = 0;
				for (int i = 0; i < damages.size(); i++) {
					JSONObject damage = damages.get(i);
					String damageGroupNo = damage.optString("groupNo");
					if (damageGroupNo.equals(currentGroupNo)) {
						break;
					} else {
						totalImagesForGroup += damage.optJSONArray("imageArray").length();
					}
				}

				if (totalImagesForGroup > 0) {
					imagePager.setCurrentItem(totalImagesForGroup - 1, true);
				}
			} else {
				// In floor plan mode, or with no current group, it steps back one page if it can.
				if (imagePager.getCurrentItem() - 1 >= 0) {
					imagePager.setCurrentItem(imagePager.getCurrentItem() - 1, true);
				}
			}
		} else if (view.getId() == R.id.toggleButton) {
			TextView buttonTextView = (TextView) getView().findViewById(R.id.toggleButton);
			View photoFrameLayout = getView().findViewById(R.id.photoFrameLayout);
			View floorplanRelativeLayout = getView().findViewById(R.id.floorplanRelativeLayout);
			// Swaps between the photo frame and the floor plan and relabels the button with the
			// view it will switch to. The button visibility is recomputed because it depends on
			// which view is showing.
			if (photoFrameLayout.getVisibility() == View.GONE) {
				photoFrameLayout.setVisibility(View.VISIBLE);
				floorplanRelativeLayout.setVisibility(View.INVISIBLE);
				buttonTextView.setText("Bekijk plattegrond");
				updateNavigationState();
			} else {
				photoFrameLayout.setVisibility(View.GONE);
				floorplanRelativeLayout.setVisibility(View.VISIBLE);
				buttonTextView.setText("Bekijk schadefoto's");
				updateNavigationState();
			}
		} else if (view.getId() == R.id.nextButton) {
			ImageViewPager imagePager = (ImageViewPager) getView().findViewById(R.id.photoPager);
			// In photo mode with a current group, next jumps to the first image after the current
			// group. Example: A with 2, B with 3 and C with 1 images, current B: 2 + 3 = 5, which
			// is C's first page.
			if (currentGroupNo != null && getView().findViewById(R.id.photoFrameLayout).getVisibility() == View.VISIBLE) {
				int totalImagesForGroup = 0;
				boolean match = false;
				for (int i = 0; i < damages.size(); i++) {
					JSONObject damage = damages.get(i);
					String damageGroupNo = damage.optString("groupNo");
					if (damageGroupNo.equals(currentGroupNo)) {
						match = true;
					} else if (match == true) {
						break;
					}

					// Counts every damage up to and including the run of consecutive damages with
					// the current group number, stopping at the first different group after it.
					totalImagesForGroup += damage.optJSONArray("imageArray").length();
				}

				imagePager.setCurrentItem(totalImagesForGroup, true);
			} else {
				// In floor plan mode, or with no current group, it steps forward one page if one
				// exists.
				if (imagePager.getCurrentItem() + 1 < imagePager.getAdapter().getCount()) {
					imagePager.setCurrentItem(imagePager.getCurrentItem() + 1, true);
				}
			}
		}
	}

	/**
	 * Walks the images in pager order to find the entry of the current page. If that entry has a
	 * non-empty "imageItemForDisplay" text, it is shown as a message; texts longer than 30
	 * characters use the long duration.
	 */
	private void showCurrentImage() {
		ImageViewPager pager = (ImageViewPager) getView().findViewById(R.id.photoPager);
		int imageCount = 0;
		int pagerIndex = pager.getCurrentItem();

		for (int damageIndex = 0; damageIndex < damages.size(); damageIndex++) {
			JSONObject damage = damages.get(damageIndex);
			JSONArray imageArray = damage.optJSONArray("imageArray");
			for (int i = 0; i < imageArray.length(); i++) {
				if (imageCount == pagerIndex) {
					HashMap<String, Object> imageEntry = (HashMap<String, Object>) imageArray.opt(i);
					// Show tip if needed
					if (imageEntry.containsKey("imageItemForDisplay")) {
						String tip = (String) imageEntry.get("imageItemForDisplay");
						if (tip.length() > 0) {
							boolean extendedTimeout = false;
							if (tip.length() > 30) extendedTimeout = true;
							UiHelper.showMessageWithOption(getActivity(), tip, extendedTimeout ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT, true);
							// Only one message is shown per call.
							return;
						}
					}
				}
				imageCount++;
			}
		}
	}

	private void syncPagerToScrolledIncident() {
		// Returns at once when the card list does not exist, e.g. before it has been built.
		if (incidentEntries == null) return;

		ScrollView scrollView = (ScrollView) getView().findViewById(R.id.contentScrollView);

		for (HashMap<String, Object> damageEntry : incidentEntries) {
			View incidentLayout = (View) damageEntry.get("incidentLayout");

			int[] incidentLocation = new int[]{0, 0};
			incidentLayout.getLocationOnScreen(incidentLocation);
			int[] scrollViewLocation = new int[]{0, 0};
			scrollView.getLocationOnScreen(scrollViewLocation);
			// If the top of the incident is near the top of the scroll view
			if (((float) incidentLocation[1] - (float) scrollViewLocation[1] > -40)
					&& ((float) incidentLocation[1] - (float) scrollViewLocation[1] < 40)) {
				String newGroupNo = (String) damageEntry.get("groupNo");
				// If the group is already current, nothing changes and the search ends.
				if (newGroupNo.equals(currentGroupNo)) break;
				// Setting this incident layout to the current one.
				currentDamageIndex = (int) damageEntry.get("counter");
				currentGroupNo = newGroupNo;
				// Sync with the page view
				int imageTotal = 0;
				for (int i = 0; i < damages.size(); i++) {
					JSONObject damage = damages.get(i);
					String damageGroupNo = damage.optString("groupNo");
					if (damageGroupNo.equals(currentGroupNo)) {
						break;
					} else {
						imageTotal += damage.optJSONArray("imageArray").length();
					}
				}
				// Scroll the photo area to the start of the incident
				ImageViewPager imagePager = (ImageViewPager) getView().findViewById(R.id.photoPager);
				// Keep the resulting page change from scrolling the incident list again
				suppressScrollOnPageChange = true;
				imagePager.setCurrentItem(imageTotal, true);
				showCurrentImage(); // Show tip if needed
				break;
			}
		}
	}

	// Scroll to the current incident layout in the scroll view
	private void scrollToCurrentIncident() {
		ImageViewPager imagePager = (ImageViewPager) getView().findViewById(R.id.photoPager);
		int imageCount = 0;
		int photoPagerIndex = imagePager.getCurrentItem();

		String newGroupNo = null;
		// Maps the pager index to the damage that owns that page. Only currentDamageIndex is set
		// here; currentGroupNo was already updated by updateNavigationState, which onPageSelected
		// calls first.
		for (int damageIndex = 0; damageIndex < damages.size(); damageIndex++) {
			JSONObject damage = damages.get(damageIndex);
			JSONArray imageArray = damage.optJSONArray("imageArray");
			for (int j = 0; j < imageArray.length(); j++) {
				if (photoPagerIndex == imageCount) {
					newGroupNo = damage.optString("groupNo");
					currentDamageIndex = damageIndex;
				}

				imageCount++;
			}
		}

		// If the groupNo has been found, scroll to its incident layout
		if (newGroupNo != null && incidentEntries != null) {
			for (HashMap<String, Object> damageEntry : incidentEntries) {
				View incidentLayout = (View) damageEntry.get("incidentLayout");

				String groupNo = (String) damageEntry.get("groupNo");
				if (groupNo.equals(newGroupNo)) {
					int[] incidentLocation = new int[]{0, 0};
					incidentLayout.getLocationOnScreen(incidentLocation);

					ScrollView contentScrollView = (ScrollView) getView().findViewById(R.id.contentScrollView);
					int[] scrollViewlocation = new int[]{0, 0};
					contentScrollView.getLocationOnScreen(scrollViewlocation);

					// Scrolls by the gap between the card's top and the list's top on screen,
					// bringing the card to the top. Example: card top at 900 and list top at 300
					// scroll the list by 600.
					contentScrollView.smoothScrollBy(0, incidentLocation[1] - scrollViewlocation[1]);
					break;
				}
			}
		}
	}

	/**
	 * Recomputes everything that depends on the page: the current damage and group, header and
	 * marker colours, the counter text and the visibility of the previous and next buttons.
	 */
	private void updateNavigationState() {
		ImageViewPager imagePager = (ImageViewPager) getView().findViewById(R.id.photoPager);
		int imageCount = 0;
		int photoPagerIndex = imagePager.getCurrentItem();
		String groupNo = null;
		for (int damageIndex = 0; damageIndex < damages.size(); damageIndex++) {
			JSONObject damage = damages.get(damageIndex);
			JSONArray imageArray = damage.optJSONArray("imageArray");
			for (int j = 0; j < imageArray.length(); j++) {
				if (photoPagerIndex == imageCount) {
					groupNo = damage.optString("groupNo");
					currentDamageIndex = damageIndex;
					currentGroupNo = groupNo;
				}

				imageCount++;
			}
		}

		// If groupNo has been found, i.e. the details have been set
		if (groupNo != null && incidentEntries != null) {
			for (HashMap<String, Object> damageEntry : incidentEntries) {
				View incidentLayout = (View) damageEntry.get("incidentHeaderLayout");

				String damageGroupNo = (String) damageEntry.get("groupNo");
				if (damageGroupNo.equals(groupNo)) {
					incidentLayout.setBackgroundColor(FleetApi.getPrimaryColor());
				} else {
					incidentLayout.setBackgroundColor(FleetApi.getNavyColor());
				}
			}
		}

		HashMap<String, Integer> stats = buildStatistics();

		DamageImageAdapter adapter = (DamageImageAdapter) imagePager.getAdapter();

		TextView counterTextView = (TextView) getView().findViewById(R.id.counterTextView);
		TextView damageTextView = (TextView) getView().findViewById(R.id.damageTextView);

		ArrayList<String> imageUrlArray = adapter.getImageUrls();
		// A placeholder page shows "geen foto's voor schade #n van total" and clears the counter.
		// The size check guards an empty page list, where get would fail.
		if (imageUrlArray.size() > 0 && imageUrlArray.get(imagePager.getCurrentItem()).equals(noImageUrl)) {
			counterTextView.setText("");
			damageTextView.setText("geen foto's voor schade #" + stats.get(currentDamageKey) + " van " + stats.get(totalDamagesKey));
		} else {
			damageTextView.setText("");
			// Otherwise the counter shows the position within the current damage, counted from 1,
			// e.g. "2/3".
			counterTextView.setText((stats.get(currentIncidentImageKey) + 1) + "/" + stats.get(currentIncidentImagesTotalKey));
		}

		// In photo mode the buttons move by group, so their visibility depends on whether any
		// images come before or after the current group.
		if (currentGroupNo != null && getView().findViewById(R.id.photoFrameLayout).getVisibility() == View.VISIBLE) {
			// Show the previous button if there are images before the current group
			int totalImagesForPrevGroup = 0;
			for (int i = 0; i < damages.size(); i++) {
				JSONObject damage = damages.get(i);
				String damageGroupNo = damage.optString("groupNo");
				if (damageGroupNo.equals(currentGroupNo)) {
					break;
				} else {
					totalImagesForPrevGroup += damage.optJSONArray("imageArray").length();
				}
			}

			if (totalImagesForPrevGroup > 0) {
				View itemView = getView().findViewById(R.id.previousButton);
				itemView.setVisibility(View.VISIBLE);
			} else {
				View itemView = getView().findViewById(R.id.previousButton);
				itemView.setVisibility(View.INVISIBLE);
			}

			// Show the next button if there are images after the current group
			int totalImagesForNextGroup = 0;
			boolean match = false;
			for (int i = 0; i < damages.size(); i++) {
				JSONObject damage = damages.get(i);
				String damageGroupNo = damage.optString("groupNo");
				if (damageGroupNo.equals(currentGroupNo)) {
					match = true;
				} else if (match == true) {
					break;
				}

				totalImagesForNextGroup += damage.optJSONArray("imageArray").length();
			}

			// Next stays visible while the images up to and including the current group are fewer
			// than all pages.
			if (totalImagesForNextGroup < imagePager.getAdapter().getCount()) {
				View itemView = getView().findViewById(R.id.nextButton);
				itemView.setVisibility(View.VISIBLE);
			} else {
				View itemView = getView().findViewById(R.id.nextButton);
				itemView.setVisibility(View.INVISIBLE);
			}
		} else {
			// In floor plan mode (or without a group), previous hides only on the first real photo
			// of the first damage, and next hides only on the last real photo of the last damage.
			if (stats.get(currentRealImageKey) == 0 && currentDamageIndex == 0) {
				getView().findViewById(R.id.previousButton).setVisibility(View.INVISIBLE);
			} else {
				getView().findViewById(R.id.previousButton).setVisibility(View.VISIBLE);
			}

			if ((stats.get(currentRealImageKey) + 1) >= stats.get(realImagesKey) && (currentDamageIndex + 1) >= damages.size()) {
				getView().findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
			} else {
				getView().findViewById(R.id.nextButton).setVisibility(View.VISIBLE);
			}
		}

		if (damageMarkerEntries != null) {
			for (HashMap<String, Object> damageMarkerEntry : damageMarkerEntries) {
				View textView = (View) damageMarkerEntry.get("textView");

				String damageGroupNo = (String) damageMarkerEntry.get("groupNo");
				// groupNo is the local value, which is null if no damage owns the current page;
				// then no marker matches and all markers get the default background.
				if (damageGroupNo.equals(groupNo)) {
					textView.setBackgroundResource(R.drawable.rounded_marker_primary);
				} else {
					textView.setBackgroundResource(R.drawable.rounded_marker);
				}
			}
		}
	}

	// Statistics for the photo counter and the navigation buttons
	private HashMap<String, Integer> buildStatistics() {
		HashMap<String, Integer> statistics = new HashMap<>();
		ImageViewPager imagePager = (ImageViewPager) getView().findViewById(R.id.photoPager);

		int totalImages = 0;
		int currentRealImage = 0;
		int realImages = 0;
		int totalNumberOfDamages = damages.size();
		int currentIncidentImage = 0;
		int currentIncidentImagesTotal = 0;
		ArrayList<String> incidents = new ArrayList<>();

		// Find incidents
		for (int i = 0; i < damages.size(); i++) {
			JSONObject damage = damages.get(i);
			JSONArray imageArray = damage.optJSONArray("imageArray");

			String incidentNo = damage.optString("incidentNo");
			if (!incidents.contains(incidentNo)) {
				incidents.add(incidentNo);
			}

			for (int j = 0; j < imageArray.length(); j++) {
				// Current counter based on damages
				if (i == currentDamageIndex) {
					// This counts the images of the current damage that come before the current
					// page. Example: the damage owns pages 3, 4 and 5 and the page is 4; only page
					// 3 is below 4, so the result is 1, shown as "2/3".
					if (imagePager.getCurrentItem() > totalImages) {
						currentIncidentImage += 1;
					}

					currentIncidentImagesTotal += 1;
				}

				totalImages += 1;
			}
		}

		// Current counter among the images that are not placeholders
		DamageImageAdapter damageImageAdapter = (DamageImageAdapter) imagePager.getAdapter();
		ArrayList<String> imageUrlArray = damageImageAdapter.getImageUrls();
		// currentRealImage is the number of real photos before the current page. Example: URLs
		// real, placeholder, real, real and page 3 give currentRealImage 2 and realImages 3.
		for (int i = 0; i < imageUrlArray.size(); i++) {
			String imageUrl = imageUrlArray.get(i);
			if (i == imagePager.getCurrentItem()) {
				currentRealImage = realImages;
			}
			if (!imageUrl.equals(noImageUrl)) {
				realImages += 1;
			}
		}

		statistics.put(currentRealImageKey, currentRealImage);
		statistics.put(realImagesKey, realImages);
		statistics.put(incidentsKey, incidents.size());
		statistics.put(totalDamagesKey, totalNumberOfDamages);
		// Stored counted from 1, as used in the "schade #n" text.
		statistics.put(currentDamageKey, currentDamageIndex + 1);
		statistics.put(imagesKey, totalImages);
		statistics.put(currentIncidentImageKey, currentIncidentImage);
		statistics.put(currentIncidentImagesTotalKey, currentIncidentImagesTotal);

		return statistics;
	}
}
