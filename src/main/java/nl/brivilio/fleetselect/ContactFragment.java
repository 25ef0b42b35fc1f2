/*
 * Shows the contact details that belong to one vehicle's detail screen. onActivityCreated first
 * parses the vehicle JSON passed in the "object" argument and styles the labels and buttons. It
 * then fills an address label from the first contact record that FleetApi returns and wires the
 * maps, phone and email buttons. Those buttons launch outside apps, show a message when no app can
 * handle the intent, and log a tracking event. The back label pops the fragment back stack, and
 * fixed enter and leave animations replace the transition the framework asks for.
 */
package nl.brivilio.fleetselect;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFragment extends Fragment implements View.OnClickListener {
	
	/**
	 * Set in onActivityCreated; read by getVehicleTitle and the email listener, which can only run
	 * after that point.
	 */
	private JSONObject vehicleJson;
	
	protected static String contactType = "contact";
	
	public ContactFragment() {
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_contact, container, false);
		return rootView;
	}
	
	private String getVehicleTitle() {
		// Depends on vehicleJson, so it is only meaningful after onActivityCreated has parsed the
		// arguments.
		return FleetApi.buildTitle(vehicleJson, true, true);
	}
	
	private JSONObject getFirstContact() {
		JSONArray contactArray = FleetApi.getContactArray(getActivity());
		// optJSONObject gives null when the array is empty or its first element is not an object,
		// so callers must check for null.
		JSONObject contact = contactArray.optJSONObject(0);
		return contact;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		try {
			// The arguments must carry the vehicle as a JSON string under "object"; on a parse
			// error the stack trace is printed and the rest of the setup still runs.
			vehicleJson = new JSONObject(getArguments().getString("object"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Non-null here because onCreateView always returns an inflated view.
		final View view = getView();
		FleetApi.applyLinkStyleBold(getActivity(), view.findViewById(R.id.lblBack), true);
		FleetApi.applyLinkStyle(getActivity(), view.findViewById(R.id.lblAddress));
		FleetApi.applyLinkStyleToViews(getActivity(), true, view.findViewById(R.id.btnMaps), view.findViewById(R.id.btnEmail), view.findViewById(R.id.btnTel));
		
		// All four views first report to this fragment; when a contact exists, the maps, email and
		// phone buttons get their own listeners below, which replace this one.
		view.findViewById(R.id.lblBack).setOnClickListener(this);
		view.findViewById(R.id.btnMaps).setOnClickListener(this);
		view.findViewById(R.id.btnEmail).setOnClickListener(this);
		view.findViewById(R.id.btnTel).setOnClickListener(this);
		
		// With no contact the label keeps its layout text and the three buttons stay on onClick,
		// which only reacts to the back label.
		JSONObject contact = getFirstContact();
		if (contact != null) {
			// optString returns an empty string for a missing key, so these values are never null.
			final String tel = contact.optString("tel");
			final String fax = contact.optString("fax");
			final String email = contact.optString("email");
			
			String telForDisplay = contact.optString("telForDisplay");
			// An empty display number falls back to the raw tel value.
			if (telForDisplay.length() == 0)
				telForDisplay = tel;
	
			final String mapsQuery = "Voorbeeldbedrijf, " + contact.optString("straat") + " " + contact.optString("huisnummer") + ", " + contact.optString("plaats") + ", NL";
			// Two lines, "street number" then "postcode city"; missing fields leave blanks rather
			// than failing.
			final String address = contact.optString("straat") + " " + contact.optString("huisnummer") + "\n" + contact.optString("postcode") + " " + contact.optString("plaats");
	
			String str = address;
			// A Tel or Fax line is added only when that value is non-empty, so with street S,
			// number N, postcode P, city C and no phone or fax the label shows just the two
			// address lines.
			if (telForDisplay != null && !telForDisplay.equals("")) str += "\nTel: " + telForDisplay;
			if (fax != null && !fax.equals("")) str += "\nFax: " + fax;
			
			((TextView)view.findViewById(R.id.lblAddress)).setText(str);
			
			// A final copy is needed because the anonymous listener can't capture telForDisplay,
			// which is reassigned above.
			final String phoneText = telForDisplay;
			
			view.findViewById(R.id.btnMaps).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = "http://maps.google.com/maps?f=q&source=s_q&hl=nl&q=" + mapsQuery;
					try {
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(url));
						// Pins the intent to the Google Maps activity, so without that app
						// startActivity throws ActivityNotFoundException and the alert is shown
						// instead of a browser.
						intent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
						getActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));
						dialog.setMessage("De Google Maps app is niet gevonden op dit apparaat.");
						dialog.setPositiveButton("OK", null);
						dialog.create().show();
					}
					// The event is logged whether or not the maps launch succeeded.
					FleetApi.trackEvent(getActivity(), "detailscherm", "actie", "maps");
				}
			});
			
			view.findViewById(R.id.btnTel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(FleetApi.getDialogContext(getActivity()));
					// The dialog shows the display number, but the call button dials the raw tel
					// value, so the two can differ.
					dialog.setMessage("U kunt ons bereiken via\n" + phoneText);
					dialog.setNeutralButton("Bellen", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// ACTION_DIAL opens the dialer with the number filled in; it does
								// not place the call.
								Intent intent = new Intent(Intent.ACTION_DIAL);
								intent.setData(Uri.parse("tel:"+tel));
								getActivity().startActivity(intent);
								
							} catch (ActivityNotFoundException e) {
								FleetApi.showMessageDialog(getActivity(), "Er is geen telefoon-app gevonden");
							}
						}
					});
					dialog.setNegativeButton("OK", null);
					dialog.create().show();	
					FleetApi.trackEvent(getActivity(), "detailscherm", "actie", "telefoon");
				}
			});
			
			view.findViewById(R.id.btnEmail).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String recipientsStr = email;
					final String subject = FleetApi.buildContactSubject(getActivity());
					
					JSONObject obj = vehicleJson;
					final String url = FleetApi.getDeepLinkUrl(getActivity(), obj);
					String licenseNr = null;
					if (obj.has("kenteken") && !obj.optString("kenteken").equals(""))
						licenseNr = obj.optString("kenteken");
					// Falls back to "onbekend" when the display plate is missing or empty.
					String licenseNrForDisplay = vehicleJson.optString("licenceNrForDisplay");
					if (licenseNrForDisplay == null || licenseNrForDisplay.equals("")) {
						licenseNrForDisplay = "onbekend";
					}
					// The body is an intro line, a blank line, the vehicle title, the plate line
					// and the deep-link URL.
					final String message = "Wilt u contact met mij opnemen over onderstaande auto:\n\n" + getVehicleTitle() + "\nKenteken: " + licenseNrForDisplay + "\n" + url + "\n";
					
					// ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps; the
					// recipient goes in EXTRA_EMAIL as a one-element array.
					Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse("mailto:"));
					intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipientsStr});
					intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
					
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						FleetApi.showMessageDialog(getActivity(), "Er is geen e-mail app geïnstalleerd.");
					}
					
					FleetApi.trackEvent(getActivity(), "detailscherm", "actie", "email");
				}
			});
		}
	}
	
	@Override
	public void onClick(View view) {
		// Only the back label is handled; clicks from other views routed here do nothing.
		if (view.getId() == R.id.lblBack) {
			getParentFragmentManager().popBackStack();
		}
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// The transit and nextAnim values are ignored; entering always uses details_enter and
		// leaving always uses details_leave.
		if (enter)
			return AnimationUtils.loadAnimation(getActivity(), R.anim.details_enter);
		return AnimationUtils.loadAnimation(getActivity(), R.anim.details_leave);
	}
}
