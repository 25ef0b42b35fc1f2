/*
 * Shows and edits this user's notification settings and manages the locally stored vehicle notes.
 * Every resume calls loadSettings, which fetches the settings on a background thread. The reply
 * arrives in onResponse, which sets the three checkboxes without firing their listener. A checkbox
 * change or an alert-time choice is sent through saveSettings. The save reply always triggers a
 * fresh load, so the screen ends up matching the server and the current notification permission.
 * Enabling a checkbox also asks for notification permission through a launcher whose result is
 * routed to a one-shot pending callback.
 */
package nl.brivilio.fleetselect;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener, ApiResponseCallback, CompoundButton.OnCheckedChangeListener
{

	@Override
	public void onCreate( Bundle savedInstanceState )
	{

		super.onCreate( savedInstanceState );

		FleetApi.lockOrientationIfSmall(this);
		FleetApi.overrideTransitionDefault(this);

		setContentView( R.layout.activity_settings );

		UiHelper.resetState(this);
		// When the intent has no "path" extra, the header falls back to the settings path.
		String path = getIntent().getExtras().getString( "path" );
		if( path == null )
		{
			path = "/instellingen";
		}

		UiHelper.addHeaderButton(this, this, path);
		UiHelper.buildBackNavigation(this, this, null);
		FleetApi.applyLinkStyle(this, ( TextView ) findViewById( R.id.alertAgendaSettingsTitle ) );
		FleetApi.applyLinkStyle(this, ( TextView ) findViewById( R.id.noticationsSettingsTitle ) );
		FleetApi.applyLinkStyle(this, ( TextView ) findViewById( R.id.noticationsSettingsSubTitle ) );
		FleetApi.applyLinkStyle(this,( TextView ) findViewById( R.id.settingsOverbiddenTitle ));
		FleetApi.applyLinkStyle(this, ( TextView ) findViewById( R.id.settingsOverbiddenSubTitle ));
		FleetApi.applyLinkStyle(this, ( TextView ) findViewById( R.id.settingsAlertTimeTitle ));

		findViewById( R.id.settingsAlertTimeTitle ).setOnClickListener( this );
		findViewById( R.id.sendNotesButton ).setOnClickListener( this );
		findViewById( R.id.deleteNotesButton ).setOnClickListener( this );


	}


	/**
	 * These codes tell load results apart from save results in onResponse.
	 */
	private static int loadRequestCode = 1;
	/**
	 * Both codes are passed to FleetApi along with this activity as callback, and onResponse
	 * branches on them.
	 */
	private static int saveRequestCode = 2;

	@Override
	protected void onResume()
	{
		super.onResume();

		FleetApi.trackScreen(this, "instellingen" );
		// Reloading on every resume re-reads isNotificationAllowed, so a permission or channel
		// change made elsewhere shows up when the user returns.
		loadSettings();
	}

	// permission callback
	private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> handlePermissionResult( granted ));

	/**
	 * Only one request can be pending at a time; a second checkbox change before a result replaces
	 * the earlier callback.
	 */
	private ResultCallback pendingPermissionCallback;

	private void handlePermissionResult(Boolean isGranted)
	{
		if( pendingPermissionCallback != null )
		{
			pendingPermissionCallback.onResult( isGranted );
			// Cleared after use so a later launcher result cannot reach a stale handler.
			pendingPermissionCallback = null;
		}
	}

	private void setOverbiddenNotifications( boolean enable )
	{
		if( enable )
		{
			// On true the channel for this setting is created; on false the denial is handled by
			// NotificationHelper. The auction variant below differs only in its channel id and its
			// final argument.
			NotificationHelper.createChannel(this, "notificationChannelOverbiddenId", false );
		}
		else
		{
			NotificationHelper.onPermissionDenied(this);
		}
	}

	private void setSearchProfileNotifications( boolean enable )
	{
		if( enable )
		{
			NotificationHelper.createChannel(this, "notificationChannelSearchProfileId", false );
		}
		else
		{
			NotificationHelper.onPermissionDenied(this);
		}
	}


	private void setAuctionNotifications( boolean enable )
	{

		if( enable )
		{
			NotificationHelper.createChannel(this, "notificationChannelAuctionsId", true );
		}
		else
		{
			NotificationHelper.onPermissionDenied(this);
		}

	}

	@Override
	public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
	{

		// Each branch sends the new state as "1" or "0". The save reply triggers a reload, and
		// that reload rebuilds the checkbox from the server value combined with
		// isNotificationAllowed. So a box the user ticks can fall back to unchecked if
		// notifications turn out not to be allowed.
		if( buttonView.getId() == R.id.settingsOverbiddenCheckBox )
		{
			HashMap<String, String> params = new HashMap<>();
			params.put( "pushOverbidden", isChecked ? "1" : "0" );
			saveSettings( params );

			if( isChecked )
			{
				// callback that understands if we got permission
				pendingPermissionCallback = this::setOverbiddenNotifications;
				NotificationHelper.requestNotificationPermission(this, permissionLauncher, pendingPermissionCallback );
			}
		}
		else if( buttonView.getId() == R.id.searchProfileSubTitle )
		{
			HashMap<String, String> params = new HashMap<>();
			params.put( "pushSearchProfile", isChecked ? "1" : "0" );
			saveSettings( params );

			if( isChecked )
			{
				// callback that understands if we got permission
				pendingPermissionCallback = ( granted ) -> setSearchProfileNotifications( granted );
				NotificationHelper.requestNotificationPermission(this, permissionLauncher, pendingPermissionCallback );
			}

		}
		else if( buttonView.getId() == R.id.settingsAuctionsCheckBox )
		{

			// The auction setting is also kept locally under "pushAuctions", because onResponse
			// reads that local value rather than a server field.
			if( !isChecked )
			{
				// clear the locally stored agenda alerts
				SharedPreferences settings = getSharedPreferences( "alertsAgenda", MODE_PRIVATE );
				SharedPreferences.Editor editor = settings.edit();
				editor.clear();
				editor.commit();
			}

			// store the change local
			SharedPreferences settings = getSharedPreferences( "settings", MODE_PRIVATE );
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean( "pushAuctions", isChecked );
			editor.commit();

			// store remotely
			HashMap<String, String> params = new HashMap<>();
			params.put( "pushAuctions", isChecked ? "1" : "0" );
			saveSettings( params );

			// show permission dialog if needed
			if( isChecked )
			{
				// callback that understands if we got permission
				pendingPermissionCallback = ( granted ) -> setAuctionNotifications( granted );
				NotificationHelper.requestNotificationPermission(this, permissionLauncher, pendingPermissionCallback );
			}

		}

	}

	/**
	 * Without detaching the listener, setting a box here would fire onCheckedChanged, save again,
	 * reload and set the box again, looping endlessly. onCreate attaches no checkbox listener, so
	 * re-attaching here is what connects the boxes to this activity after the first successful
	 * load.
	 */
	private void setCheckedSilently( CheckBox checkbox, boolean state )
	{
		checkbox.setOnCheckedChangeListener( null );
		checkbox.setChecked( state );
		checkbox.setOnCheckedChangeListener( this );
	}

	@Override
	public void onResponse( HashMap<String, Object> responseMap, int requestCode )
	{

		// The loader is hidden for both load and save replies. Each save or load shows it again
		// until its own reply arrives.
		findViewById( R.id.settingsLoader ).setVisibility( View.GONE );

		if( requestCode == loadRequestCode )
		{

			if( responseMap.get( "status" ).equals( "ok" ) )
			{

				// Each checkbox is ticked only when the stored preference is on and
				// NotificationHelper reports that notifications for its channel are allowed. For
				// example, pushOverbidden 1 with notifications blocked leaves the box unchecked.
				boolean newNotificationsEnabled = false;
				SharedPreferences settingsCached = getSharedPreferences( "settings", MODE_PRIVATE );

				// the agenda alerts setting is taken from the local preferences, defaulting to enabled
				if( settingsCached.getBoolean( "pushAuctions", true ) )
				{
					if( NotificationHelper.isNotificationAllowed(this, "notificationChannelAuctionsId",true ) )
					{
						newNotificationsEnabled = true;
					}
				}

				setCheckedSilently( ( CheckBox ) findViewById( R.id.settingsAuctionsCheckBox ), newNotificationsEnabled );
				if( !newNotificationsEnabled )
				{
					// The alert-time picker is hidden while auction alerts are off, since the lead
					// time only matters for them.
					findViewById( R.id.settingsAlertTimeTitle ).setVisibility( View.GONE );
				}
				else
				{
					findViewById( R.id.settingsAlertTimeTitle ).setVisibility( View.VISIBLE );
				}


				// The casts assume the load reply holds these three keys as Integer values.
				int pushSearchProfile = ( Integer ) responseMap.get( "pushSearchProfile" );
				int pushOverbidden = ( Integer ) responseMap.get( "pushOverbidden" );
				int pushAuctionsBefore = ( Integer ) responseMap.get( "pushAuctionsBefore" );


				newNotificationsEnabled = false;
				if( pushSearchProfile == 1 )
				{
					if( NotificationHelper.isNotificationAllowed( this, "notificationChannelSearchProfileId", false ) )
					{
						newNotificationsEnabled = true;
					}
				}
				setCheckedSilently( ( CheckBox ) findViewById( R.id.searchProfileSubTitle ), newNotificationsEnabled );

				newNotificationsEnabled = false;
				if( pushOverbidden == 1 )
				{
					if( NotificationHelper.isNotificationAllowed( this, "notificationChannelOverbiddenId", false ) )
					{
						newNotificationsEnabled = true;
					}
				}
				setCheckedSilently( ( CheckBox ) findViewById( R.id.settingsOverbiddenCheckBox ), newNotificationsEnabled );

				updateAlertLabel( pushAuctionsBefore );
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( FleetApi.getDialogContext(this) );
				builder.setMessage( "De instellingen konden niet worden opgehaald. Probeer het later nog eens." ).setPositiveButton( "OK", null );
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
		else if( requestCode == saveRequestCode )
		{

			// After a failed save the reload still runs, so the checkboxes revert to the state the
			// server kept.
			if( !responseMap.get( "status" ).equals( "ok" ) )
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( FleetApi.getDialogContext(this) );
				builder.setMessage( "De instellingen konden niet worden aangepast. Probeer het later nog eens." ).setPositiveButton( "OK", null );
				AlertDialog dialog = builder.create();
				dialog.show();
			}

			// always reload the settings after a save
			loadSettings();
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		FleetApi.overrideTransition(this, true);
	}

	@Override
	public void onClick( View v )
	{

		// The header and back buttons share UiHelper.buttonId and are told apart by their tag.
		// Home returns RESULT_CLOSE to the caller and back returns RESULT_OK.
		if( v.getId() == UiHelper.buttonId )
		{

			if( v.getTag().equals( UiHelper.homeTag ) )
			{
				Intent intent = new Intent();
				setResult( ResultCodes.RESULT_CLOSE, intent );
				FleetApi.finishWithAnimation(this);
			}
			else if( v.getTag().equals( UiHelper.backTag ) )
			{
				setResult( RESULT_OK, new Intent() );
				FleetApi.finishWithAnimation(this);
			}

		}
		else if( v.getId() == R.id.settingsAlertTimeTitle )
		{

			AlertDialog.Builder builder = new AlertDialog.Builder( FleetApi.getDialogContext(this) );

			builder.setTitle( null );

			builder.setNegativeButton( "Annuleren", null );
			builder.setPositiveButton( "OK", null );
			// The order of these entries must match the switch below, which maps list position to
			// minutes.
			List<String> array = new ArrayList<>();
			array.add( "2 minuten" );
			array.add( "5 minuten" );
			array.add( "10 minuten" );
			array.add( "30 minuten" );
			array.add( "60 minuten" );
			array.add( "120 minuten" );
			ArrayAdapter<String> adapter = new ArrayAdapter<>( this, R.layout.spinner_entry, array );

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int indexInArray )
				{

					int minutes = 2;

					// For example, tapping "30 minuten" gives position 3, which yields 30. That
					// value updates the label, is stored locally under "pushAuctionsBefore" and is
					// sent to the server as "30".
					switch( indexInArray )
					{
						case 0:
							minutes = 2;
							break;
						case 1:
							minutes = 5;
							break;
						case 2:
							minutes = 10;
							break;
						case 3:
							minutes = 30;
							break;
						case 4:
							minutes = 60;
							break;
						case 5:
							minutes = 120;
							break;
						default:
							minutes = 0;
							break;
					}

					updateAlertLabel( minutes );

					// persist locally
					SharedPreferences settings = getSharedPreferences( "settings", MODE_PRIVATE );
					SharedPreferences.Editor editor = settings.edit();
					editor.putInt( "pushAuctionsBefore", minutes );
					editor.commit();

					// persist remote
					HashMap<String, String> params = new HashMap<>();
					params.put( "pushAuctionsBefore", String.valueOf( minutes ) );
					saveSettings( params );

				}
			};
			// Tapping a list entry applies the choice and closes the dialog. The OK and cancel
			// buttons have no listener, so they only dismiss it.
			builder.setAdapter( adapter, listener );

			AlertDialog dialog = builder.create();

			dialog.setCanceledOnTouchOutside( true );

			dialog.show();

		}
		else if( v.getId() == R.id.sendNotesButton )
		{
			ArrayList<String> notes = buildNoteSummaries();
			if( notes.size() == 0 )
			{
				FleetApi.showMessageDialog(this, "Er zijn nog geen notities gemaakt." );
			}
			else
			{
				String text = "";
				for( String note : notes )
				{
					// Each car summary is already HTML; the extra break separates cars once
					// Html.fromHtml turns the text into styled mail content.
					text += note + "<br />";
				}

				Intent sendIntent = new Intent( Intent.ACTION_SENDTO );
				sendIntent.setData( Uri.parse( "mailto:" ) ); // only email apps should handle this
				sendIntent.putExtra( Intent.EXTRA_SUBJECT, "Notities vanuit app" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( text ) );

				try
				{
					// startActivity throws ActivityNotFoundException when no app handles a mailto:
					// intent, and the catch tells the user no mail app is installed.
					startActivity(sendIntent);
				}
				catch( ActivityNotFoundException ex )
				{
					FleetApi.showMessageDialog(this, "Er is geen e-mail app geïnstalleerd." );
				}
			}

		}
		else if( v.getId() == R.id.deleteNotesButton )
		{

			AlertDialog.Builder builder = new AlertDialog.Builder( this );

			builder.setMessage( "Wilt u alle gemaakte notities verwijderen?" );
			builder.setTitle( "" );

			builder.setPositiveButton( "Verwijderen", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int which )
				{
					// Notes are removed only after the user confirms in this dialog.
					NotesStore.clearNotes(SettingsActivity.this);
					FleetApi.showMessageDialog(SettingsActivity.this, "De notities zijn verwijderd." );
				}
			} );

			builder.setNegativeButton( "Annuleren", null );

			AlertDialog dialog = builder.show();

		}
	}

	private void updateAlertLabel( int minutes )
	{
		// A value of 0 is shown as 10 minutes. For example, 5 yields "Toon alert 5 minuten voor de
		// veiling start…", with the number underlined in the link colour.
		String tekst = "<span style=\"color:#565656;\">Toon alert </span><font color=\"#004A70\"><u>" + ( minutes == 0 ? "10" : String.valueOf( minutes ) ) + " minuten</u></font>";
		tekst += "<span style=\"color:#565656;\"> voor de veiling start of de afloop begint.</span>";
		( ( TextView ) findViewById( R.id.settingsAlertTimeTitle ) ).setText( Html.fromHtml( tekst ) );

	}

	private void loadSettings()
	{

		// Each call starts its own thread, so overlapping loads are possible, and each reply hides
		// the shared loader.
		findViewById( R.id.settingsLoader ).setVisibility( View.VISIBLE );

		// The request runs off the main thread. Its result arrives through onResponse with
		// loadRequestCode.
		new Thread( new Runnable()
		{
			public void run()
			{
				FleetApi.requestSettings(SettingsActivity.this, SettingsActivity.this, SettingsActivity.this, loadRequestCode );
			}
		} ).start();
	}

	private void saveSettings( HashMap<String, String> params )
	{


		// The loader stays visible until onResponse handles the save reply.
		findViewById( R.id.settingsLoader ).setVisibility( View.VISIBLE );

		new Thread( new Runnable()
		{
			public void run()
			{
				FleetApi.sendSettings(SettingsActivity.this, SettingsActivity.this, SettingsActivity.this, params, saveRequestCode );
			}
		} ).start();
	}

	/**
	 * Builds one HTML block per car that has at least one non-empty note, in the order the
	 * JSONObject yields its keys. Cars without any note text are left out, and an empty list
	 * triggers the "no notes yet" message.
	 */
	private ArrayList<String> buildNoteSummaries()
	{

		JSONObject savedData = NotesStore.loadNotes(this );

		ArrayList<String> notes = new ArrayList<String>();

		if( savedData != null )
		{
			for( Iterator<String> iter = savedData.keys(); iter.hasNext(); )
			{
				String key = iter.next();

				JSONObject carNotes = savedData.optJSONObject( key );
				if( carNotes != null )
				{
					// The car header is created lazily on the first non-empty note, with "Onbekend
					// voertuig" used when "carName" is empty. For example, a car "X" with general
					// note "a\nb" starts as "<b>X</b><br />Algemene notitie: a<br />b<br/>".
					String carSummary = null;

					JSONArray generalNotes = carNotes.optJSONArray( "generalNotes" );

					if( generalNotes != null )
					{
						for( int n = 0; n < generalNotes.length(); n++ )
						{

							JSONObject generalNote = generalNotes.optJSONObject( n );

							if( generalNote != null )
							{
								String savedText = generalNote.optString( "notes" );

								if( savedText.length() > 0 )
								{
									if( carSummary == null )
									{
										String carName = carNotes.optString( "carName" );
										if( carName.length() == 0 )
										{
											carName = "Onbekend voertuig";
										}
										carSummary = "<b>" + carName + "</b><br />";
									}

									// Newlines become HTML breaks so they survive Html.fromHtml in
									// the mail text.
									carSummary += "Algemene notitie: " + savedText.replaceAll( "\n", "<br />" ) + "<br/>";
								}
							}
						}
					}

					// "features" maps an id to an object with "notes", and optionally "name" and
					// "value". A feature {name "Banden", value "Goed", notes "check"} appends
					// "Banden: Goed. Notitie: check<br/>".
					JSONObject savedNotes = carNotes.optJSONObject( "features" );
					if( savedNotes != null )
					{
						for( Iterator<String> iter2 = savedNotes.keys(); iter2.hasNext(); )
						{
							String eventId = iter2.next();
							JSONObject savedNote = savedNotes.optJSONObject( eventId );
							if( savedNote != null )
							{
								String savedText = savedNote.optString( "notes" );
								if( savedText.length() > 0 )
								{
									if( carSummary == null )
									{
										String carName = carNotes.optString( "carName" );
										if( carName.length() == 0 )
										{
											carName = "Onbekend voertuig";
										}
										carSummary = "<b>" + carName + "</b><br />";
									}

									// A "general_notes" entry under features still creates the car
									// header when its text is non-empty, but adds no line itself.
									if( !eventId.equals( "general_notes" ) )
									{
										String title = savedNote.optString( "name" );
										if( title.length() > 0 )
										{
											carSummary += title + ": ";
										}

										String text = savedNote.optString( "value" );
										if( text.length() > 0 )
										{
											carSummary += text + ". ";
										}

										carSummary += "Notitie: " + savedText.replaceAll( "\n", "<br />" ) + "<br/>";

									}

								}
							}
						}
					}

					// A car is added only when some note produced a header, so cars with only
					// empty notes contribute nothing.
					if( carSummary != null )
					{
						notes.add( carSummary );
					}

				}
			}
		}

		return notes;
	}

}
