/*
 * Handles taps on a form field by opening one of four dialogs and writing the chosen value back to
 * valueView while reporting it through listener.onResult. The mode is chosen in a fixed order:
 * usePicker opens a free-text input, then datePicker opens a date dialog, and otherwise a list is
 * built from choices or jsonChoices, either as two linked from/to lists when rangeMode is set or
 * as a single or multi-select list. Before onClick runs, the setters must supply activity,
 * valueView, listener, title and either choices or jsonChoices. startIndex and endIndex hold the
 * range selection and are shared by the two range-list click listeners, which keep each list
 * bounded by the other's choice. The current field text is parsed back into a preselection, so the
 * output format of each mode is also its input format.
 */
package nl.brivilio.fleetselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONArray;

public class FieldPickerHandler implements View.OnClickListener, DialogInterface.OnClickListener, DialogInterface.OnMultiChoiceClickListener {
	private boolean hasEmptyItem = false; // When set, the first item is an empty entry that clears the field.
	/**
	 * Plain string options; when non-null they take precedence over jsonChoices.
	 */
	private ArrayList<String> choices;
	/**
	 * Options as JSON objects whose "title" string is shown; read only when choices is null.
	 */
	private JSONArray jsonChoices;
	private TextView valueView;
	private String label;
	private Activity activity;
	private int kind;
	
	// Range picker variables
	protected boolean rangeMode = false;
	/**
	 * Marks options as ordered high to low, so in range mode a chosen start caps the end list's
	 * maximum index instead of raising its minimum.
	 */
	protected boolean descending = false;
	/**
	 * Free-text mode only: the current text is stripped to digits and separators before editing,
	 * and non-empty input is formatted to two decimals afterwards.
	 */
	protected boolean decimal = false;
	/**
	 * Rebuilt on each list-mode click; the OK and item callbacks index into this list.
	 */
	private ArrayList<String> options;
	private boolean multiSelect = false;
	protected boolean datePicker = false;
	/**
	 * List mode only: when set, the dialog has just the cancel button, with no OK or clear button.
	 */
	protected boolean compact = false;
	/**
	 * In free-text mode this is the last argument to createInputDialog, with 0 replaced by 1.
	 */
	private int maxSelections;
	private ApiCallback listener;
	
	protected Activity getActivity() {
		return activity;
	}
	
	protected JSONArray getJsonChoices() {
		return jsonChoices;
	}
	
	protected TextView getValueView() {
		return valueView;
	}
	
	protected String getLabel() {
		return label;
	}
	
	protected int getKind() {
		return kind;
	}
	
	protected void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	private ViewGroup container;
	private String title;
	
	@Override
	public void onClick(View arg0) {
		// The field's current text, used below to preselect matching options.
		String value = valueView.getText().toString();
		if (usePicker) {
			final InputDialogBuilder inputDialog = new InputDialogBuilder(FleetApi.getDialogContext(this.activity));
			inputDialog.inputCallback = new NoteCallback() {
				@Override
				public void onInput(String inputText) {
					String output = inputText;
					// Empty input skips formatting, so the field can still be cleared through the
					// input dialog.
					if (decimal && !inputText.equals("")) {
						output = FleetApi.formatNumber(output, 2);
					}
					valueView.setText(output);
					listener.onResult(FieldPickerHandler.this, output);
				}
			};
			inputDialog.setTitle(title).setPositiveButton("OK", null).setNegativeButton("Annuleren", null);
			inputDialog.setNeutralButton("Wissen", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					listener.onResult(FieldPickerHandler.this, "");
					valueView.setText("");
				}
			});
			String input = valueView.getText().toString();
			// Removes every run of characters other than digits, dots and commas, so "€ 1.234,50"
			// becomes "1.234,50" before editing.
			if (decimal) {
				input = input.replaceAll("[^0-9\\.,]+","");
			}
			inputDialog.createInputDialog(input, "", InputType.TYPE_CLASS_TEXT, (maxSelections != 0) ? maxSelections : 1);
		} else if (datePicker) {
			final DatePicker picker = new DatePicker(this.activity);
			String dateStr = valueView.getText().toString();
			// Expects day-month-year text split on "-"; any other shape, or a part that is not a
			// number, leaves the picker on its default date.
			if (dateStr.length() > 0) {
				String[] parts = dateStr.split("-");
				if (parts.length == 3) {
					try {
						int day = Integer.parseInt(parts[0]);
						int month = Integer.parseInt(parts[1]);
						int year = Integer.parseInt(parts[2]);
						// DatePicker months are zero-based, so text month 3 becomes index 2.
						picker.updateDate(year, month - 1, day);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			AlertDialog.Builder dialog = new AlertDialog.Builder(FleetApi.getDialogContext(this.activity));
			dialog.setTitle(title).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	// The new calendar starts at the current moment and only year, month and day
	            	// are set, so the reported milliseconds carry today's time of day in the
	            	// default time zone.
	            	GregorianCalendar gCal = new GregorianCalendar();
	            	gCal.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
	            	// The text shown is unpadded day-month-year, the same shape parsed above when
	            	// the dialog reopens, while the listener gets epoch milliseconds instead.
	            	String displayDate = picker.getDayOfMonth() + "-" + (picker.getMonth() + 1) + "-" + picker.getYear();
	            	valueView.setText(displayDate);
	            	listener.onResult(FieldPickerHandler.this, String.valueOf(gCal.getTimeInMillis()));
	            }
	        }).setView(picker);
			dialog.setNegativeButton("Annuleren", null);
			dialog.create().show();
		}
		else {
			// Copies the source options so every later index refers to one consistent list,
			// whichever source was used.
			options = new ArrayList<String>();
			if (choices != null) {
				for (int i = 0; i < choices.size(); i++) {
					String choice = choices.get(i);
					options.add(choice);
				}
			} else {
				for (int i = 0; i < jsonChoices.length(); i++) {
					options.add(jsonChoices.optJSONObject(i).optString("title"));
				}
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(FleetApi.getDialogContext(this.activity));
			builder.setTitle(title);
			builder.setNegativeButton("Annuleren", null);
			if (!compact) {
				builder.setPositiveButton("OK", null);
				// The clear button reports an empty value before emptying the field.
				builder.setNeutralButton("Wissen", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onResult(FieldPickerHandler.this, "");
						valueView.setText("");
					}
				});
			}
			// Range mode lays out two header labels over two side-by-side lists, each taking one
			// of two weight units.
			if (rangeMode) {
				LinearLayout lylMain = new LinearLayout(activity);
				lylMain.setBackgroundColor(Color.WHITE);
				lylMain.setOrientation(LinearLayout.VERTICAL);
				
				LinearLayout lylDateRanges = new LinearLayout(activity);
				lylDateRanges.setBackgroundColor(Color.WHITE);
				lylDateRanges.setOrientation(LinearLayout.HORIZONTAL);
				lylDateRanges.setWeightSum(2);
				lylMain.addView(lylDateRanges, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				TextView lblFrom = new TextView(activity);
				lblFrom.setText("Vanaf");
				lblFrom.setTextColor(Color.parseColor("#333333"));
				lblFrom.setTypeface(Typeface.DEFAULT_BOLD);
				lblFrom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				// The same parameters are used for both labels, so each gets half the width and
				// the same margins.
				LinearLayout.LayoutParams lblRangeParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				lblRangeParams.weight = 1;
				lblRangeParams.leftMargin = FleetApi.dpToPx(getActivity(), 24);
				lblRangeParams.topMargin = FleetApi.dpToPx(getActivity(), 8);
				lylDateRanges.addView(lblFrom, lblRangeParams);
				
				TextView lblTo = new TextView(activity);
				lblTo.setText("Tot");
				lblTo.setTextColor(Color.parseColor("#333333"));
				lblTo.setTypeface(Typeface.DEFAULT_BOLD);
				lblTo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				lylDateRanges.addView(lblTo, lblRangeParams);
				
				LinearLayout lylLists = new LinearLayout(activity);
				lylLists.setBackgroundColor(Color.WHITE);
				lylLists.setOrientation(LinearLayout.HORIZONTAL);
				lylLists.setWeightSum(2);
				lylMain.addView(lylLists, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				final ListView fromList = new ListView(activity);
				fromList.setBackgroundColor(Color.WHITE);
				fromList.setCacheColorHint(Color.parseColor("#00000000"));
				// Both adapters show the same options; setMinIndex and setMaxIndex on one adapter
				// limit what can be picked given the other list's choice.
				final SelectableListAdapter fromAdapter = new SelectableListAdapter(activity, options, hasEmptyItem, null, multiSelect);
				final SelectableListAdapter toAdapter = new SelectableListAdapter(activity, options, hasEmptyItem, null, multiSelect);

				// Split the current value into its 'from' and 'to' parts to preselect them.
				String[] parts = UiHelper.parseDateRange(value);
				// Reset on every open so a previous dialog's selection does not carry over; -1
				// means nothing selected.
				startIndex = -1;
				endIndex = -1;
				String from = parts[0];
				// Match is case-insensitive and stops at the first equal option; with ascending
				// options and the start at index 3, the to list is limited to index 3 and up.
				if (from.length() > 0) {
					int i = 0;
					for (String o : options) {
						if (o.equalsIgnoreCase(from)) {
							startIndex = i;
							if (descending) {
								toAdapter.setMaxIndex(i);
							} else {
								toAdapter.setMinIndex(i);
							}
							break;
						}
						i++;
					}
				}
				String to = parts[1];
				// The same search for the end value bounds the from list the other way, e.g. an
				// end at index 5 caps an ascending from list at 5.
				if (to.length() > 0) {
					int i = 0;
					for (String o : options) {
						if (o.equalsIgnoreCase(to)) {
							endIndex = i;
							if (descending) {
								fromAdapter.setMinIndex(i);
							} else {
								fromAdapter.setMaxIndex(i);
							}
							break;
						}
						i++;
					}
				}
				final ListView toList = new ListView(activity);
				fromList.setId(29382);
				fromList.setDividerHeight(0);
				fromList.setAdapter(fromAdapter);
				fromList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Tapping the selected row again deselects it; with no start, the to
						// list's bounds reopen to the full range from 0 to getCount().
						if (startIndex == position) {
							startIndex = -1;
						}
						else {
							startIndex = position;
						}
						fromAdapter.selectPosition(startIndex, false);
						if (startIndex == -1) {
							toAdapter.setMinIndex(0);
							toAdapter.setMaxIndex(toAdapter.getCount());
						}
						else if (descending) {
							toAdapter.setMaxIndex(startIndex);
						}
						else {
							toAdapter.setMinIndex(startIndex);
						}
						if (startIndex != -1) {
							// Scrolls the to list so its first allowed row sits at the top; with
							// no start it returns to the top.
							toList.smoothScrollToPositionFromTop(startIndex, 0);
						}
						else {
							toList.smoothScrollToPosition(0);
						}
						fromAdapter.notifyDataSetChanged();
					}
				});
				// Applies the preselection found above once the click handling is set up.
				fromAdapter.selectPosition(startIndex, false);
				LinearLayout.LayoutParams fromParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				fromParams.weight = 1;
				fromParams.rightMargin = FleetApi.dpToPx(getActivity(), 5);
				lylLists.addView(fromList, fromParams);
				
				toList.setDividerHeight(0);
				toList.setBackgroundColor(Color.WHITE);
				toList.setCacheColorHint(Color.parseColor("#00000000"));
				toList.setAdapter(toAdapter);
				toList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Mirrors the from-list handler: toggles the end selection and bounds the
						// from list by it.
						if (endIndex == position) {
							endIndex = -1;
						}
						else {
							endIndex = position;
						}
						toAdapter.selectPosition(endIndex, false);
						if (endIndex == -1) {
							fromAdapter.setMinIndex(0);
							fromAdapter.setMaxIndex(fromAdapter.getCount());
						}
						else if (descending) {
							fromAdapter.setMinIndex(endIndex);
						}
						else {
							fromAdapter.setMaxIndex(endIndex);
						}
						if (endIndex != -1) {
							fromList.smoothScrollToPositionFromTop(endIndex, 0);
						}
						toAdapter.notifyDataSetChanged();
					}
				});
				toAdapter.selectPosition(endIndex, false);
				LinearLayout.LayoutParams toParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
				toParams.weight = 1;
				lylLists.addView(toList, toParams);
				toList.scrollTo(0, 0);
				builder.setView(lylMain);
				// Replaces the plain OK button set earlier, so in range mode OK assembles and
				// commits the range.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int which) {
			        	   String fromValue = "";
			        	   // Index -1 means no choice, and index 0 counts as no choice when
			        	   // hasEmptyItem is set.
			        	   if (!(hasEmptyItem && fromAdapter.getSelectedIndex() == 0) && fromAdapter.getSelectedIndex() != -1) {
			        		   fromValue = options.get(fromAdapter.getSelectedIndex());
			        	   }
			        	   String toValue = "";
			        	   if (!(hasEmptyItem && toAdapter.getSelectedIndex() == 0) && toAdapter.getSelectedIndex() != -1) {
			        		   toValue = options.get(toAdapter.getSelectedIndex());
			        	   }
			        	   String finalVal = "";
			        	   // With start A and end B the result is "vanaf A", "tot B" or "A-B" when
			        	   // both are present; with neither it is an empty string, which also
			        	   // clears the field.
			        	   if (!fromValue.equals("") && toValue.equals("")) {
			        		   finalVal = "vanaf " + fromValue;
			        	   } else if (fromValue.equals("") && !toValue.equals("")) {
			        		   finalVal = "tot " + toValue;
			        	   } else if (!fromValue.equals("") && !toValue.equals("")) {
			        		   finalVal = fromValue + "-" + toValue;
			        	   }
			        	   valueView.setText(finalVal);
			        	   listener.onResult(FieldPickerHandler.this, finalVal);
			           }
			       });
			} else {
				// Parse currently selected value, and see if it matches something in options. If so, select it.
				ArrayList<String> selectedItems = new ArrayList<String>();
				// Single select preselects the first option equal to the whole field text,
				// ignoring case.
				if (!multiSelect) {
					if (value.length() > 0) {
						for (String opt : options) {
							if (opt.equalsIgnoreCase(value)) {
								selectedItems.add(opt);
								break;
							}
						}
					}
				} else {
					// Multi-select text is split on ", ", the same separator produced when
					// selections are joined below, so "A, B" preselects both A and B.
					String[] valueParts = value.split(", ");
					if (valueParts.length > 0) {
						for (String part : valueParts) {
							for (String opt : options) {
								if (!part.equals("") && opt.equalsIgnoreCase(part)) {
									selectedItems.add(opt);
									break;
								}
							}
						}
					}
				}
				// No click listener is passed here; item taps are handled by the listener attached
				// to the list view after the dialog is shown.
				builder.setAdapter(new SelectableListAdapter(activity, options, hasEmptyItem, selectedItems, multiSelect), null);
			}
			final AlertDialog dlg = builder.create();
			// Touching outside the dialog dismisses it without changing the field.
			dlg.setCanceledOnTouchOutside(true);
			dlg.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					if (compact) {
					}	
				}
			});
			dlg.show();
			// Range mode wires its own lists; the other list modes get their item handling here.
			if (!rangeMode) {
				ListView listView = dlg.getListView();
				listView.setItemsCanFocus(false);
				if (multiSelect) {
					listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				}
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					  @Override
					  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						  // toggleItem updates the adapter's selectedItems; their toString such as
						  // "[A, B]" is trimmed of its brackets to "A, B".
						  SelectableListAdapter adapter = ((SelectableListAdapter)parent.getAdapter());
						  adapter.toggleItem(position);
						  String items = adapter.selectedItems.toString();
						  items = items.substring(1, items.length() - 1);
						  listener.onResult(FieldPickerHandler.this, items);
						  valueView.setText(items);
						  // Single select commits on the first tap and closes; multi-select stays
						  // open and reports after each toggle.
						  if (!multiSelect) {
							  dlg.dismiss();
						  }
					  }
				});
			}
 		}
	}

	/**
	 * Checked first in onClick, so when set, the text input dialog opens whatever the other mode
	 * flags say.
	 */
	protected boolean usePicker = false;

	protected void setContainer(ViewGroup layout) {
		container = layout;
	}

	protected void setListener(ApiCallback listener) {
		this.listener = listener;
	}

	protected void setChoices(ArrayList<String> choices) {
		this.choices = choices;
	}

	protected void setJsonChoices(JSONArray choices) {
		this.jsonChoices = choices;
	}

	protected void setValueView(TextView valueView) {
		this.valueView = valueView;
	}

	protected void setLabel(String label) {
		this.label = label;
	}

	protected void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	protected void setKind(int kind) {
		this.kind = kind;
	}

	protected void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Plain list click: with hasEmptyItem, row 0 clears the field; any other row is looked up in
	 * options by its position, then the dialog closes.
	 */
	@Override
	public void onClick(DialogInterface dlg, int which) {
		String selected;
		if (hasEmptyItem && which == 0) {
			selected = "";
		} else {
			selected = options.get(which);
		}
		valueView.setText(selected);
		listener.onResult(this, selected);
		dlg.dismiss();
	}

	/**
	 * Multi-choice click: the empty row, or any row whose text is empty, clears the field and
	 * closes the dialog; any other tap collects all checked rows and reports them joined with ", "
	 * while the dialog stays open.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (hasEmptyItem && which == 0) {
			listener.onResult(this, "");
			valueView.setText("");
			dialog.dismiss();
		} else {
			ListView lv = ((AlertDialog)dialog).getListView();
			if (lv.getItemAtPosition(which).equals("")) {
				listener.onResult(this, "");
				valueView.setText("");
				dialog.dismiss();
			} else {
				ArrayList<String> items = new ArrayList<String>();
				for (int i = 0; i < lv.getCount(); i++) {
					if (lv.isItemChecked(i)) {
						String item = "";
						if (choices != null) {
							// With hasEmptyItem the empty row takes position 0, so list row i maps
							// to source entry i - 1.
							item = choices.get((hasEmptyItem) ? i - 1 : i);
						} else {
							item = jsonChoices.optJSONObject((hasEmptyItem) ? i - 1 : i).optString("title");
						}
						items.add(item);
					}
				}
				// List.toString gives "[A, B]"; stripping the first and last characters leaves "A,
				// B".
				String result = items.toString();
				result = result.substring(1, result.length() - 1);
				listener.onResult(this, result);
				valueView.setText(result);
			}
		}
	}

	/**
	 * Range-mode selections, read and written by both list listeners; -1 means none.
	 */
	private int startIndex = -1;
	private int endIndex = -1;

}
