/*
 * Runs the settings screen: it wires buttons for editing the account, picking the step unit,
 * toggling notifications, linking Google Fit and Fitbit, logging out, deleting the account and
 * opening help links. Each network action shows a progress dialog and passes the fragment itself
 * to AppsCalls or UserCalls; the public methods named ...Succeeded and ...Failed then update the
 * labels, preferences and dialog from the outcome. The fitbitToken and fcmToken fields carry state
 * from a request to its result: fitbitToken decides whether the Fitbit button connects or
 * disconnects, and fcmToken is saved to preferences only after the server accepts it. When built
 * through newInstance with fitbitCallback true, the fragment also exchanges the supplied Fitbit
 * code for tokens before passing them to AppsCalls.
 */
package com.renravia.worldwalking.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.renravia.worldwalking.GDPRDeleteActivity;
import com.renravia.worldwalking.LoginActivity;
import com.renravia.worldwalking.Main;
import com.renravia.worldwalking.MainActivity;
import com.renravia.worldwalking.R;
import com.renravia.worldwalking.WWApplication;
import com.renravia.worldwalking.WWImageCaptureFragment;
import com.renravia.worldwalking.api.AppsCalls;
import com.renravia.worldwalking.api.UserCalls;
import com.renravia.worldwalking.data.User;
import com.renravia.worldwalking.support.Codes;
import com.renravia.worldwalking.support.DrawHelper;
import com.renravia.worldwalking.support.Fonts;
import com.renravia.worldwalking.support.Helpers;
import com.renravia.worldwalking.support.ImageHelper;
import com.renravia.worldwalking.support.Logger;
import com.renravia.worldwalking.support.Preferences;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends WWImageCaptureFragment {

	/**
	 * Request code passed to GoogleSignIn.requestPermissions and checked again in
	 * onActivityResult, so both places must see the same value.
	 */
	public static int GOOGLE_FIT_AUTH_REQUEST = 1;

	/**
	 * Both values travel in the argument bundle, so they are still there if the fragment is
	 * recreated; onActivityCreated reads them back. A null fitbitCode is treated there as a
	 * declined connection.
	 */
	public static SettingsFragment newInstance(boolean fitbitCallback, String fitbitCode) {
		SettingsFragment fragment = new SettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("fitbitCallback", fitbitCallback);
		bundle.putString("fitbitCode", fitbitCode);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Token held from the notifications tap until deviceSucceeded, which is the only place it is
	 * written to preferences.
	 */
	private String fcmToken;
	/**
	 * Non-null means this screen believes a Fitbit link exists, so the Fitbit button disconnects;
	 * null makes it start authorisation. Set by getAppsSucceeded and by the token exchange, and
	 * cleared after a failed connect or a successful disconnect.
	 */
	private String fitbitToken;
	/**
	 * Current display unit, loaded from preferences in prepareStepsButton and replaced on every
	 * pick so updateAddStepsType can label the button.
	 */
	Preferences.StepsType stepsType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// All setup happens here rather than in onCreateView because every helper looks up views
		// through getView(), which is only set once onCreateView has returned.
		prepareButtons();
		// Main.getUser is dereferenced without a check, so a user must already be stored when this
		// screen opens.
		prepareUpdateAccountPanel(Main.getUser(getActivity()));
		prepareStepsButton();
		prepareNotificationsButton();

		((TextView) getView().findViewById(R.id.buttonRegisterCancel)).setText("Back to settings");
		
		// Marks the required fields' hints; the display-name field is not marked, and the submit
		// handler does not read it either.
		LoginActivity.addRedFinalCharacterToHint((EditText) getView().findViewById(R.id.editTextRegisterName));
		LoginActivity.addRedFinalCharacterToHint((EditText) getView().findViewById(R.id.editTextRegisterEmail));
		LoginActivity.addRedFinalCharacterToHint((EditText) getView().findViewById(R.id.editTextRegisterEmailAgain));
		LoginActivity.addRedFinalCharacterToHint((EditText) getView().findViewById(R.id.editTextRegisterPassword));
		LoginActivity.addRedFinalCharacterToHint((EditText) getView().findViewById(R.id.editTextRegisterPasswordAgain));

		// Starts the apps lookup; getAppsSucceeded later sets fitbitToken and swaps appsProgress
		// for appsContainer.
		AppsCalls.getApps(this, getActivity());

		if (getArguments() != null && getArguments().getBoolean("fitbitCallback", false)) {
			String code = getArguments().getString("fitbitCode");
			// A null code means the redirect came back without one, which the message below puts
			// down to the user not pressing Allow.
			if (code != null)
				getFitbitParameters(code);
			else {
				showMessage("Fitbit connect failed. Please ensure you click the Allow button when connecting.");
			}
			// The token stays null until the exchange answers, so the Fitbit label is set to
			// Connect and the apps section is revealed here without waiting; a later
			// getAppsSucceeded can still overwrite these labels.
			fitbitToken = null;
			((TextView) getView().findViewById(R.id.buttonGoogleFit)).setText(Preferences.getGoogleFitOn(getActivity()) ? "Disconnect from Google Fit" : "Connect to Google Fit");
			((TextView) getView().findViewById(R.id.buttonFitbit)).setText("Connect to Fitbit");
			getView().findViewById(R.id.appsProgress).setVisibility(View.GONE);
			getView().findViewById(R.id.appsContainer).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a granted request turns Google Fit on; a cancelled one leaves the preference and
		// label as they were. The current time is stored as the last Google Fit date.
		if (requestCode == GOOGLE_FIT_AUTH_REQUEST && resultCode == Activity.RESULT_OK) {
			Preferences.setGoogleFitOn(getActivity(), true);
			Preferences.setGoogleFitLastDate(getActivity(), new Date());
			((TextView) getView().findViewById(R.id.buttonGoogleFit)).setText("Disconnect from Google Fit");
		}
	}

	@Override
	public boolean backPressed() {
		// While the account panel is open, back slides it away and returns true to report the
		// press as handled; otherwise false.
		if (getView().findViewById(R.id.registerPanel).getVisibility() == View.VISIBLE) {
			toggleUpdateAccountPanel(false);
			return true;
		}
		return false;
	}

	@Override
	protected void applyFonts() {
		// Gives the same typeface to every label and field on the screen; a view added to the
		// layout needs its own line here to match.
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle1));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonSteps));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonSetNotifications));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonProfile));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonLogout));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonDelete));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle2));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonGoogleFit));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonFitbit));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.textTitle3));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonAbout));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonHelp));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonSupport));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonWebsite));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonRegisterCancel));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.editTextRegisterName));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.editTextRegisterDisplayName));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.editTextRegisterEmail));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.editTextRegisterEmailAgain));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.editTextRegisterPassword));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.editTextRegisterPasswordAgain));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonAvatar));
		Fonts.bariolRegular(getActivity(), (TextView) getView().findViewById(R.id.buttonRegister));
	}
	
	private void prepareButtons() {

		getView().findViewById(R.id.buttonProfile).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleUpdateAccountPanel(true);
			}
		});

		getView().findViewById(R.id.buttonGoogleFit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The stored preference, not the live Google authorisation, decides whether this
				// tap disconnects or connects.
				if (Preferences.getGoogleFitOn(getActivity())) {
					handleGoogleFitDisconnect(true);
				}
				else {
					// Explains the permission before handleGoogleFitConnect may raise the Google
					// consent screen; Cancel does nothing.
					new AlertDialog.Builder(getActivity())
							.setTitle("Connect to Google Fit")
							.setMessage("You will now be asked to give us permission to access your Google Fit data. You can revoke this access at any time by choosing Disconnect from Google Fit in app settings, by logging out, or by deleting your account.\n\n" +
												"Once connected, every time you open the app it will check for new Google Fit steps, and add them to your banked steps if the number is big enough.")
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							handleGoogleFitConnect();
						}
					}).show();
				}
			}
		});
		getView().findViewById(R.id.buttonFitbit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no known token the tap opens the Fitbit authorisation page in a Custom Tab;
				// the code returned by that flow is exchanged later in getFitbitParameters.
				if (fitbitToken == null)  {
					CustomTabsIntent chromeTab = new CustomTabsIntent.Builder().build();
					chromeTab.launchUrl(getActivity(), Uri.parse(Codes.FITBIT_AUTH_URL));
				}
				else  {
					showProgressDialog("Updating...");
					// The result lands in fitbitDisconnectSucceeded or fitbitDisconnectFailed, and
					// both close this progress dialog.
					AppsCalls.fitbitDisconnect(SettingsFragment.this, getActivity());
				}
			}
		});
		
		getView().findViewById(R.id.buttonRegisterCancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleUpdateAccountPanel(false);
			}
		});
		
		getView().findViewById(R.id.buttonAvatar).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity())
				.setItems(new String[] { "Choose from gallery", "Take a photo" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 is the gallery and 1 the camera, matching the order of the item
						// array; both starters are inherited, and showImportedPicture is this
						// class's override for showing the chosen image.
						switch (which) {
							case 0:
								attemptStartGallery();
								break;
							case 1:
								attemptStartCamera();
								break;
						}
					}
				})
				.show();
			}
		});
		
		getView().findViewById(R.id.buttonRegister).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String name = ((EditText) getView().findViewById(R.id.editTextRegisterName)).getText().toString();
				String email = ((EditText) getView().findViewById(R.id.editTextRegisterEmail)).getText().toString();
				String emailAgain = ((EditText) getView().findViewById(R.id.editTextRegisterEmailAgain)).getText().toString();
				String password = ((EditText) getView().findViewById(R.id.editTextRegisterPassword)).getText().toString();
				String passwordAgain = ((EditText) getView().findViewById(R.id.editTextRegisterPasswordAgain)).getText().toString();

				if (name.length() == 0) {
					Helpers.showOneButtonDialog(getActivity(), "Name", "Please enter your name.");
					return;
				}
				
				// Email checks run only when the address differs from the stored one, so an
				// unchanged address needs no confirmation.
				if (!email.equals(Main.getUser(getActivity()).email)) {
					if (email.length() == 0) {
						Helpers.showOneButtonDialog(getActivity(), "Email Address", "Please enter your email address.");
						return;
					}
					
					if (!email.equals(emailAgain)) {
						Helpers.showOneButtonDialog(getActivity(), "Email Mismatch", "Your email addresses don't match.");
						return;
					}
				}

				boolean updatePassword = false;
				
				// An empty password means keep the current one; otherwise it must match its
				// confirmation and have at least 6 characters, so a 5-character entry is rejected
				// even when both fields agree.
				if (password.length() > 0) {
					if (!password.equals(passwordAgain)) {
						Helpers.showOneButtonDialog(getActivity(), "Password Mismatch", "Your passwords don't match.");
						return;
					}
					
					if (password.length() < 6) {
						Helpers.showOneButtonDialog(getActivity(), "Password", "Please enter your password. It must be at least 6 characters long.");
						return;
					}
					
					updatePassword = true;
				}
				
				showProgressDialog("Updating...");
				// The password is sent as null when unchanged, and the current avatar bitmap goes
				// along with the text fields; the outcome arrives in updateSucceeded or
				// updateFailed, both of which close the dialog.
				UserCalls.update(SettingsFragment.this, getActivity(), Main.getUser(getActivity()).id, name, email, updatePassword ? password : null, getProfilePictureBitmap());
			}
		});
		
		((Button) getView().findViewById(R.id.buttonAbout)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsAboutActivity.start(getActivity());
			}
		});
		
		((Button) getView().findViewById(R.id.buttonHelp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Opens the help page in whatever app handles web links.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://stridehub.example/help"));
				getActivity().startActivity(i);
			}
		});
		
		((Button) getView().findViewById(R.id.buttonSupport)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				// The message/rfc822 type narrows the chooser to email apps; if no app can take
				// it, the catch below turns ActivityNotFoundException into a toast.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "help@stridehub.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "World Walking Android App Support Request");
				try {
					startActivity(Intent.createChooser(emailIntent, "Send an Email"));
				} 
				catch (ActivityNotFoundException ex) {
					Toast.makeText(getActivity(), "You don't have any email apps installed on your phone.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		((Button) getView().findViewById(R.id.buttonWebsite)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("http://stridehub.example"));
				getActivity().startActivity(i);
			}
		});

		((Button) getView().findViewById(R.id.buttonLogout)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logging out disconnects Google Fit, so when it is on the user must confirm
				// first; Cancel leaves the session untouched.
				if (Preferences.getGoogleFitOn(getActivity())) {
					new AlertDialog.Builder(getActivity())
							.setTitle("Disconnect from Google Fit?")
							.setMessage("Logging out will disconnect from Google Fit. You will lose any distance you haven't already logged with Google Fit.")
							.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							startLogout();
						}
					}).show();
				}
				else {
					startLogout();
				}
			}
		});

		getView().findViewById(R.id.buttonDelete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion is handed off to GDPRDeleteActivity; nothing in this fragment changes
				// local state for it.
				GDPRDeleteActivity.start(getActivity(), false);
			}
		});

		getView().findViewById(R.id.buttonPrivacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse("https://stridehub.example/privacy"));
				startActivity(i);
			}
		});
	}

	private void startLogout() {
		// showInUi is false because the activity finishes right after; a revoke callback can still
		// arrive later, and in that mode it only clears the preference without touching views or
		// dialogs.
		handleGoogleFitDisconnect(false);
		Main.logout(getActivity());
		LoginActivity.start(getActivity());
		getActivity().finish();
	}

	private void handleGoogleFitConnect() {
		// If the signed-in account already holds the fitness scopes, the flag is set at once;
		// otherwise requestPermissions shows consent and onActivityResult makes the same two
		// preference writes on success.
		if (GoogleFitHelper.googleFitAuthorised(getActivity())) {
			Preferences.setGoogleFitOn(getActivity(), true);
			Preferences.setGoogleFitLastDate(getActivity(), new Date());
			((TextView) getView().findViewById(R.id.buttonGoogleFit)).setText("Disconnect from Google Fit");
		}
		else {
			GoogleSignIn.requestPermissions(
				SettingsFragment.this,
				GOOGLE_FIT_AUTH_REQUEST,
				GoogleSignIn.getLastSignedInAccount(getActivity()),
				GoogleFitHelper.getFitnessOptions());
		}
	}

	/**
	 * Stops background syncing and revokes the Google grant, then clears the flag in
	 * handleGoogleFitDisconnectComplete; when not authorised it only clears the flag. The revoke
	 * task's result is not checked, so the flag is cleared either way.
	 */
	private void handleGoogleFitDisconnect(final boolean showInUi) {
		if (GoogleFitHelper.googleFitAuthorised(getActivity())) {

			if (showInUi)
				showProgressDialog();

			// Disable the background sync.
			Fitness.getConfigClient(getActivity(), GoogleSignIn.getLastSignedInAccount(getActivity())).disableFit();

			// Revoke access.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder().addExtension(GoogleFitHelper.getFitnessOptions()).build();
			GoogleSignInClient client = GoogleSignIn.getClient(getActivity(), gso);
			client.revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>() {
				@Override
				public void onComplete(@NonNull Task<Void> task) {
					// The dialog closes before the completion step so the message shown there is
					// not hidden behind it.
					if (showInUi)
						hideProgressDialog();
					handleGoogleFitDisconnectComplete(showInUi);
				}
			});
		}
		else {
			handleGoogleFitDisconnectComplete(showInUi);
		}
	}

	/**
	 * Always clears the preference; the label and message change only when the Google Fit button
	 * started the disconnect.
	 */
	private void handleGoogleFitDisconnectComplete(boolean showInUi) {
		Preferences.setGoogleFitOn(getActivity(), false);
		if (showInUi) {
			((TextView) getView().findViewById(R.id.buttonGoogleFit)).setText("Connect to Google Fit");
			showMessage("Your Google account is no longer connected to this app.");
		}
	}

	@Override
	protected void showImportedPicture() {
		// 36 dp is converted to pixels so the circular crop matches the avatar size on any screen
		// density; prepareUpdateAccountPanel uses the same size for the downloaded image.
		int sizePixels = (int) DrawHelper.dpToPixels(getActivity(), 36);
		((ImageView) getView().findViewById(R.id.imageViewAvatar)).setImageBitmap(
			ImageHelper.sliceBitmapCircular(getProfilePictureBitmap(), sizePixels));
	}
	
	public void updateSucceeded(User user) {
		// The returned user is stored first, so the activity's avatar and the refilled form both
		// read the new values.
		Main.setUser(getActivity(), user);
		// Only a MainActivity host refreshes its avatar; any other host skips the cast.
		if (getActivity() != null && getActivity() instanceof MainActivity)
			((MainActivity) getActivity()).updateAvatar();
		hideProgressDialog();
		toggleUpdateAccountPanel(false);
		prepareUpdateAccountPanel(user);
	}
	
	public void updateFailed(boolean serverError, String error) {
		hideProgressDialog();
		// serverError chooses between showing the given text and the generic noConnection path.
		if (serverError)
			showMessage(error);
		else
			noConnection();
	}

	/**
	 * Fills the edit form: the name field joins first and last name with one space, and the avatar
	 * loads asynchronously through the shared image loader.
	 */
	private void prepareUpdateAccountPanel(User user) {

		((TextView) getView().findViewById(R.id.buttonRegister)).setText("Submit");
		((TextView) getView().findViewById(R.id.editTextRegisterName)).setText(user.firstname + " " + user.lastname);
		((TextView) getView().findViewById(R.id.editTextRegisterEmail)).setText(user.email);
		
		// Reads the thumbnail from the stored user rather than the argument; after updateSucceeded
		// the two match because setUser ran first.
		WWApplication.getInstance(getActivity()).getImageLoader().get(Main.getUser(getActivity()).avatarIphoneThumb, new ImageLoader.ImageListener() {
			
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// getView can be null if the view was destroyed before the image arrived, and
				// Volley's ImageLoader first calls back immediately with a null bitmap when the
				// image is not cached.
				if (getView() != null && response.getBitmap() != null) {
					int sizePixels = (int) DrawHelper.dpToPixels(getActivity(), 36);
					((ImageView) getView().findViewById(R.id.imageViewAvatar)).setImageBitmap(ImageHelper.sliceBitmapCircular(response.getBitmap(), sizePixels));
				}
			}
			
			@Override
			public void onErrorResponse(VolleyError error) {
				// Resource 0 clears the image, leaving the avatar view empty on a failed load.
				if (getView() != null)
					((ImageView) getView().findViewById(R.id.imageViewAvatar)).setImageResource(0);
			}
		});
	}

	/**
	 * Attaches a pick list to the button; choosing entry i writes choices[i] into the given text
	 * view.
	 */
	private void prepareSelector(int buttonId, int textViewId, String basePhase, final String[] choices) {
		Button button = (Button) getView().findViewById(buttonId);
		final TextView textView = (TextView) getView().findViewById(textViewId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setItems(
						choices,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								textView.setText(choices[i]);
							}
						}
				).show();
			}
		});
	}

	private void prepareStepsButton() {
		stepsType = Preferences.getStepsType(getActivity());

		// The order of these labels must match the index mapping in getStepsType.
		final String[] stepsTypes = new String[]{"Steps", "Kilometres", "Miles"};
		getView().findViewById(R.id.buttonSteps).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setItems(
						stepsTypes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								stepsType = getStepsType(i);
								Preferences.setStepsType(getActivity(), stepsType);
								updateAddStepsType();
							}
						}
				).show();
			}
		});

		updateAddStepsType();
	}

	/**
	 * Maps dialog index 0, 1 and 2 to STEPS, KILOMETRES and MILES; any other index falls back to
	 * STEPS.
	 */
	private Preferences.StepsType getStepsType(int i) {
		switch (i) {
			case 0: return Preferences.StepsType.STEPS;
			case 1: return Preferences.StepsType.KILOMETRES;
			case 2: return Preferences.StepsType.MILES;
		}

		return Preferences.StepsType.STEPS;
	}

	private void updateAddStepsType() {
		// Labels the button from the field, not from preferences, so the field must be assigned
		// before each call.
		switch (stepsType) {
			case STEPS:
				((TextView) getView().findViewById(R.id.buttonSteps)).setText("Chosen Unit: Steps");
				break;
			case KILOMETRES:
				((TextView) getView().findViewById(R.id.buttonSteps)).setText("Chosen Unit: km");
				break;
			case MILES:
				((TextView) getView().findViewById(R.id.buttonSteps)).setText("Chosen Unit: Miles");
				break;
		}
	}

	private void prepareNotificationsButton() {
		getView().findViewById(R.id.buttonSetNotifications).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgressDialog("Updating settings...");
				// An empty stored token means no token has been accepted yet, so fcmSetup fetches
				// one first; otherwise the stored flag is inverted, so a screen showing On sends
				// false.
				fcmToken = Preferences.getFCMToken(getActivity());
				if (fcmToken.length() == 0)
					fcmSetup();
				else
					UserCalls.device(
							SettingsFragment.this,
							getActivity(),
							Main.getUser(getActivity()).id,
							fcmToken,
							!Preferences.getFCMEnabled(getActivity()));
			}
		});
		updateNotificationsButton();
	}

	private void updateNotificationsButton() {
		((TextView) getView().findViewById(R.id.buttonSetNotifications)).setText("Notifications: " + (Preferences.getFCMEnabled(getActivity()) ? "On" : "Off"));
	}
	
	/**
	 * Slides the panel vertically by its own height: showing moves from 1 (one height below) to 0,
	 * hiding from 0 to 1, over 250 ms with deceleration.
	 */
	public void toggleUpdateAccountPanel(final boolean show) {
		
		((ScrollView) getView().findViewById(R.id.registerPanelScrollView)).scrollTo(0, 0);
		
		Animation a = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, show ? 1 : 0, TranslateAnimation.RELATIVE_TO_SELF, show ? 0 : 1);
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Visibility changes only when the animation ends, so a hiding panel stays drawn
				// while it slides out.
				getView().findViewById(R.id.registerPanel).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
				getView().findViewById(R.id.registerPanelLayout).setVisibility(show ? View.VISIBLE : View.INVISIBLE);
			}
		});
		getView().findViewById(R.id.registerPanel).startAnimation(a);
	}

	/**
	 * Fetches the Firebase instance-ID token asynchronously; on success it goes to the server with
	 * the stored enabled flag unchanged, and is saved locally only in deviceSucceeded.
	 */
	private void fcmSetup() {
		FirebaseInstanceId.getInstance().getInstanceId()
			.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
				@Override
				public void onComplete(Task<InstanceIdResult> task) {
					// Without a token nothing is sent, so the dialog shown for the tap closes here.
					if (!task.isSuccessful()) {
						hideProgressDialog();
						return;
					}

					fcmToken = task.getResult().getToken();
					UserCalls.device(
							SettingsFragment.this,
							getActivity(),
							Main.getUser(getActivity()).id,
							fcmToken,
							Preferences.getFCMEnabled(getActivity()));
				}
			});
	}

	/**
	 * on is the value sent with the request; storing it with the token keeps the saved token
	 * non-empty after the first success, so later taps skip fcmSetup and go straight to the
	 * toggle.
	 */
	public void deviceSucceeded(boolean on) {
		hideProgressDialog();
		Preferences.setFCMToken(getActivity(), fcmToken);
		Preferences.setFCMEnabled(getActivity(), on);
		updateNotificationsButton();
	}

	/**
	 * Only closes the dialog, so the stored flag and the button label keep their previous values.
	 */
	public void deviceFailed(boolean serverError, String error) {
		hideProgressDialog();
	}

	/**
	 * A null token leaves the Fitbit button offering Connect; the Google Fit label comes from the
	 * local preference, not from the server.
	 */
	public void getAppsSucceeded(String fitbitToken) {
		this.fitbitToken = fitbitToken;
		((TextView) getView().findViewById(R.id.buttonGoogleFit)).setText(Preferences.getGoogleFitOn(getActivity()) ? "Disconnect from Google Fit" : "Connect to Google Fit");
		((TextView) getView().findViewById(R.id.buttonFitbit)).setText(fitbitToken != null ? "Disconnect from Fitbit" : "Connect to Fitbit");
		getView().findViewById(R.id.appsProgress).setVisibility(View.GONE);
		getView().findViewById(R.id.appsContainer).setVisibility(View.VISIBLE);
	}

	public void getAppsFailed(boolean appSpecificError, String error) {
	}

	/**
	 * fitbitToken was already set when the token exchange answered, so only the label changes
	 * here.
	 */
	public void fitbitConnectSucceeded(String message) {
		hideProgressDialog();
		((TextView) getView().findViewById(R.id.buttonFitbit)).setText("Disconnect from Fitbit");
		toast(message);
	}

	/**
	 * Clears the token set during the exchange, so the next tap starts authorisation again.
	 */
	public void fitbitConnectFailed(boolean appSpecificError, String error) {
		fitbitToken = null;
		hideProgressDialog();
		toast(error);
	}

	public void fitbitDisconnectSucceeded(String message) {
		fitbitToken = null;
		hideProgressDialog();
		((TextView) getView().findViewById(R.id.buttonFitbit)).setText("Connect to Fitbit");
		toast(message);
	}

	public void fitbitDisconnectFailed(boolean appSpecificError, String error) {
		hideProgressDialog();
		toast("Fitbit disconnect failed, please try again.");
	}

	/**
	 * Exchanges the authorisation code for tokens with a form-encoded POST, then passes the access
	 * token, refresh token and expiry to AppsCalls.fitbitConnect, whose outcome reaches
	 * fitbitConnectSucceeded or fitbitConnectFailed.
	 */
	private void getFitbitParameters(final String code) {
		showProgressDialog("Connecting...");

		StringRequest req = new StringRequest(Request.Method.POST, Codes.FITBIT_TOKEN_URL, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// The response can arrive after the fragment has detached; returning early avoids
				// working with a null activity.
				if (getActivity() == null)
					return;

				try {
					JSONObject json = new JSONObject(response);
					// A missing key throws JSONException, which leads to the failure message
					// below.
					fitbitToken = json.getString("access_token");
					AppsCalls.fitbitConnect(SettingsFragment.this, getActivity(), json.getString("access_token"), json.getString("refresh_token"), json.getInt("expires_in"));
				}
				catch (JSONException e) {
					hideProgressDialog();
					showMessage("Fitbit connect failed, please try again.");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (getActivity() == null)
					return;

				Logger.error(error);
				hideProgressDialog();
				showMessage("Fitbit connect failed, please try again.");
			}
		}) {

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<>();
				try {
					// HTTP Basic credentials: client id and secret joined by a colon and Base64
					// encoded; NO_WRAP keeps the header value on one line. UTF-8 is always
					// supported, so the catch is not expected to run.
					headers.put("Authorization", "Basic " + Base64.encodeToString((Codes.FITBIT_CLIENT_ID + ":" + Codes.FITBIT_CLIENT_SECRET).getBytes("UTF-8"), Base64.NO_WRAP));
				}
				catch (UnsupportedEncodingException e) {}
				return headers;
			}

			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("code", code);
				params.put("grant_type", "authorization_code");
				params.put("client_id", Codes.FITBIT_CLIENT_ID);
				// OAuth 2.0 requires this value to match the redirect URI registered for the
				// authorisation request.
				params.put("redirect_uri", "worldwalking://fitbit");
				return params;
			}

			@Override
			public String getBodyContentType() {
				// Matches how getParams is encoded into the body, as the token endpoint expects
				// form fields.
				return "application/x-www-form-urlencoded; charset=UTF-8";
			}
		};

		// No retries: the authorisation code can only be exchanged once.
		req.setRetryPolicy(new DefaultRetryPolicy(
			10 * 1000,
			0,
			DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		// The request runs on the application's shared Volley queue.
		WWApplication.getInstance(getActivity()).addToRequestQueue(req);
	}
}
