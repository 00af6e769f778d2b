/*
 * Keeps the piano list the user sees. It loads pianos from TxCorePipe.txCore, narrows them by one
 * date or manufacture-year window or by untuned status, and sorts them with ComparatorPianoItem.
 * setPianoBrand stores the filter values, so _doSearch and the two reset methods can run the same
 * query again; the reset methods may then narrow the list further and re-sort it. The four sort
 * directions live in the "detecting helper" shared preferences: orderListByOwner reads one, sorts,
 * and rotates it for the next press. selectPiano and getSelectIndex map between list positions and
 * the piano the core currently holds.
 */
package com.lanririx.pianotunerpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lanririx.txcorelib.TxCore;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class PianoListHelper {
	private static final String TAG = "钢琴列表 Helper：";

	// 列表
	private ArrayList<TxCore.JTXPianoListItem> gInsList = new ArrayList<>();
	/**
	 * Null until orderListByOwner first sorts; resetPianoList re-sorts a reloaded list with it.
	 */
	private ComparatorPianoItem shownOrder;	// the order the last sort press put on screen
	private ArrayList<TxCore.JTxInsOwnerInfo> gOwnerList = new ArrayList<>();
	/**
	 * Language code passed to the core's getPianoList; it starts at 1 and initPianoList refreshes
	 * it from settings.
	 */
	private int languageID = 1;
	private int totalPianoNum = 0;

	/**
	 * Column codes that ComparatorPianoItem.compare switches on; com_contact orders by contact,
	 * then by telephone.
	 */
	private static final int com_piano = 0;
	private static final int com_contact = 1;
	private static final int com_lasttuning = 2;
	private static final int com_nexttuning = 3;
	private static final int com_index = 4;
	/**
	 * Keys in the "detecting helper" preferences file for the four stored sort directions.
	 */
	public static final String key_OwnerOrder = "owner order";
	public static final String key_PianoOrder = "Piano Order";
	public static final String key_LastTuningOrder = "Last Tuning Order";
	public static final String key_IndexOrder = "Index Order";

	/**
	 * The last filter given to setPianoBrand, kept so _doSearch can run it again; both reset
	 * methods can clear these to empty strings and zeros.
	 */
	private String keyBrand = "";
	private String keyModel = "";
	private String keyPid = "";
	private String keySearchWord = "";
	private long lastbegindate = 0;
	private long lastenddate = 0;
	private long nextbegindate = 0;
	private long nextenddate = 0;
	private int fromManufactureYear;
	private int toManufactureYear;

	/**
	 * The stored owner sort direction: 0 when never set, otherwise the 1 or -1 that
	 * orderListByOwner writes.
	 */
	public static int getOwnerOrder() {
		return WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).getInt(key_OwnerOrder, 0);
	}

	public static void setOwnerOrder(int order) {
		SharedPreferences.Editor detectingHelperEditor = WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit();
		detectingHelperEditor.putInt(key_OwnerOrder, order);
		detectingHelperEditor.apply();
		// A nonzero direction zeroes the other three keys, so only one sort column stays marked.
		// The nested calls pass 0, so they stop without recursing further. Each of the other three
		// setters follows the same rule.
		if (order != 0) {
			setPinaoOrder(0);
			setLastTuningOrder(0);
			setIndexOrder(0);
		}
	}

	/**
	 * Position 0 to 3 in the last/next tuning cycle, which orderListByOwner uses to pick one of
	 * four sorts.
	 */
	public static int getLastTuningOrder() {
		return WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).getInt(key_LastTuningOrder, 0);
	}

	public static void setLastTuningOrder(int order) {
		SharedPreferences.Editor detectingHelperEditor = WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit();
		detectingHelperEditor.putInt(key_LastTuningOrder, order);
		detectingHelperEditor.apply();
		if (order != 0) {
			setPinaoOrder(0);
			setOwnerOrder(0);
			setIndexOrder(0);
		}
	}

	// 钢琴排序
	public static int getPinaoOrder() {
		return WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).getInt(key_PianoOrder, 0);
	}

	public static void setPinaoOrder(int order) {
		SharedPreferences.Editor detectingHelperEditor = WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit();
		detectingHelperEditor.putInt(key_PianoOrder, order);
		detectingHelperEditor.apply();
		if (order != 0) {
			setOwnerOrder(0);
			setLastTuningOrder(0);
			setIndexOrder(0);
		}
	}

	// 钢琴索引编号排序
	public static int getIndexOrder() {
		return WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).getInt(key_IndexOrder, 0);
	}

	public static void setIndexOrder(int order) {
		SharedPreferences.Editor detectingHelperEditor = WelcomeHelper.mApplication.getSharedPreferences("detecting helper", Context.MODE_PRIVATE).edit();
		detectingHelperEditor.putInt(key_IndexOrder, order);
		detectingHelperEditor.apply();
		if (order != 0) {
			setOwnerOrder(0);
			setLastTuningOrder(0);
			setPinaoOrder(0);
		}
	}

	/**
	 * Orders list items by one column, chosen by a com_* code. Descending order swaps the two
	 * arguments rather than negating the result. An unknown code compares every pair as equal.
	 */
	private static class ComparatorPianoItem implements Comparator<TxCore.JTXPianoListItem> {
		int type;
		boolean ascend;

		public ComparatorPianoItem(int type, boolean ascend) {
			this.type = type;
			this.ascend = ascend;
		}

		@Override
		public int compare(TxCore.JTXPianoListItem one, TxCore.JTXPianoListItem two) {
			int result = 0;
			// Collator compares strings by the default locale's rules rather than by char code; a
			// new instance is fetched for every comparison.
			Collator cmp = Collator.getInstance(Locale.getDefault());
			switch (type) {
				case com_piano:
					// Ties fall through from brand to model to pid. For example, two items with
					// the same brand are ordered by model, and only equal models are ordered by
					// pid.
					if (ascend) {
						result = cmp.compare(one.brand, two.brand);
						if (result == 0) {
							result = cmp.compare(one.model, two.model);
							if (result == 0)
								result = cmp.compare(one.pid, two.pid);
						}
					} else {
						result = cmp.compare(two.brand, one.brand);
						if (result == 0) {
							result = cmp.compare(two.model, one.model);
							if (result == 0)
								result = cmp.compare(two.pid, one.pid);
						}
					}
					break;
				case com_contact:
					if (ascend) {
						result = cmp.compare(one.contact, two.contact);
						if (result == 0) {
							result = cmp.compare(one.telephone, two.telephone);
						}
					} else {
						result = cmp.compare(two.contact, one.contact);
						if (result == 0) {
							result = cmp.compare(two.telephone, one.telephone);
						}
					}
					break;
				case com_lasttuning:
					// Equal dates give 0; otherwise only 1 or -1 is returned, never a long
					// difference cast to int. In ascending order an undated item (0) comes before
					// any positive date.
					if (one.lastTuningDate == two.lastTuningDate)
						result = 0;
					else if (ascend)
						result = (one.lastTuningDate > two.lastTuningDate) ? 1 : -1;
					else
						result = (two.lastTuningDate > one.lastTuningDate) ? 1 : -1;
					break;
				case com_nexttuning:
					if (one.nextTuningDate == two.nextTuningDate)
						result = 0;
					else if (ascend)
						result = (one.nextTuningDate > two.nextTuningDate) ? 1 : -1;
					else
						result = (two.nextTuningDate > one.nextTuningDate) ? 1 : -1;
					break;
				case com_index:
					result = 0;
					if (one.insIndex == two.insIndex) {
						result = 0;
					} else if (ascend) {
						result = (one.insIndex > two.insIndex) ? 1 : -1;
					} else {
						result = (two.insIndex > one.insIndex) ? 1 : -1;
					}
					break;
			}

			return result;
		}
	}

	/**
	 * Reloads the full list and, when an untuned-days setting is on and some pianos are flagged,
	 * keeps only those. It then reselects the piano the core already holds and loads the owner
	 * list.
	 */
	public void initPianoList() {
		_resetPianoList(true, false, PianoSettingsHelper.getUntunedPianoDays() > 0);
		selectPiano(-1);
		_setOwnerList();
		languageID = PianoSettingsHelper.getLanguageID();
		if (languageID == 2)
			Log.i(TAG, "系统为中文");
	}

	public void _setOwnerList() {
		// Cleared first so repeated calls don't add the same owners twice.
		gOwnerList.clear();
		TxCore.JTxInsOwnerInfo[] ownerList = TxCorePipe.txCore.getInsOwnerList("", "", "", "");
		Collections.addAll(gOwnerList, ownerList);
	}

	/**
	 * Replaces gInsList with the core's list for the search word and the schedule date, then
	 * applies at most one window. An empty result from the core leaves gInsList empty.
	 */
	private void _SetPianoList(String brand, String model, String pid, String search, long lastBegin, long lastEnd, long nextBegin, long nextEnd, int fromManufactureYear, int toManufactureYear) {
		gInsList.clear();
		TxCore.JTXPianoListItem[] pianolist = TxCorePipe.txCore.getPianoList(languageID, _getScheduleTuningDate().getTime(), "", "", "", search);
		if (pianolist.length <= 0) {
			return;
		}

		// The windows are tried in order: last tuning (lastBegin may be 0), next tuning, then
		// manufacture year. The first window whose bounds are set wins, and the others are
		// ignored. Both ends are inclusive. For example, lastBegin 0 and lastEnd 500 keep items
		// whose lastTuningDate is 0 through 500. Date windows are sorted newest first; the year
		// window and the unfiltered list keep the core's order.
		if (lastBegin >= 0 && lastEnd > 0) {
			for (TxCore.JTXPianoListItem jtxPianoListItem : pianolist) {
				if (jtxPianoListItem.lastTuningDate >= lastBegin && jtxPianoListItem.lastTuningDate <= lastEnd)
					gInsList.add(jtxPianoListItem);
			}
			ComparatorPianoItem comparatorPianoItem = new ComparatorPianoItem(com_lasttuning, false);
			Collections.sort(gInsList, comparatorPianoItem);
		} else if (nextBegin > 0 && nextEnd > 0) {
			for (TxCore.JTXPianoListItem jtxPianoListItem : pianolist) {
				if (jtxPianoListItem.nextTuningDate >= nextBegin && jtxPianoListItem.nextTuningDate <= nextEnd)
					gInsList.add(jtxPianoListItem);
			}
			ComparatorPianoItem comparatorPianoItem = new ComparatorPianoItem(com_nexttuning, false);
			Collections.sort(gInsList, comparatorPianoItem);
		} else if (fromManufactureYear > 0 && toManufactureYear > 0) {
			for (TxCore.JTXPianoListItem jtxPianoListItem : pianolist) {
				if (jtxPianoListItem.produceDate >= fromManufactureYear && jtxPianoListItem.produceDate <= toManufactureYear)
					gInsList.add(jtxPianoListItem);
			}
		} else
			Collections.addAll(gInsList, pianolist);
	}

	/**
	 * The date handed to getPianoList. With untunedDays 7 at 15:30 on the 10th, it is 00:00:00 on
	 * the 18th. With 0 days, only the year changes, to 100, and the current month, day and time
	 * stay.
	 */
	private Date _getScheduleTuningDate() {
		final int untunedDays = PianoSettingsHelper.getUntunedPianoDays();
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		if (untunedDays == 0) {
			calendar.set(Calendar.YEAR, 100);
		} else {
			calendar.add(Calendar.DATE, untunedDays + 1);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
		}
		return calendar.getTime();
	}


	/**
	 * Repeats the last search through setPianoBrand, which writes the same values back into the
	 * fields.
	 */
	private void _doSearch()
	{
		setPianoBrand(keyBrand, keyModel, keyPid, keySearchWord, lastbegindate, lastenddate, nextbegindate, nextenddate, fromManufactureYear, toManufactureYear);
	}

	/**
	 * Returns a new array, so callers cannot reorder or resize gInsList through it.
	 */
	public TxCore.JTXPianoListItem[] getPianoList() {
		return gInsList.toArray(new TxCore.JTXPianoListItem[0]);
	}

	public void setPianoBrand(String brand, String model, String pid, String search, long lastBegin, long lastEnd, long nextBegin, long nextEnd, int fromManufactureYear, int toManufactureYear) {
		this.keyBrand = brand;
		this.keyModel = model;
		this.keyPid = pid;
		this.keySearchWord = search;
		this.lastbegindate = lastBegin;
		this.lastenddate = lastEnd;
		this.nextbegindate = nextBegin;
		this.nextenddate = nextEnd;
		this.fromManufactureYear = fromManufactureYear;
		this.toManufactureYear = toManufactureYear;
		_SetPianoList(brand, model, pid, search, lastBegin, lastEnd, nextBegin, nextEnd, fromManufactureYear, toManufactureYear);
	}


	/**
	 * A negative location selects the core's current piano again in the reloaded list, and a
	 * location past the end becomes 0. Nothing is selected when the list is empty or the current
	 * piano is not in it.
	 */
	public void selectPiano(int location) {
		int resultIndex = location;
		if (gInsList.size() == 0)
			return;

		if (location < 0) {
			resultIndex = -1;
			TxCore.JTxInsInfo currentPiano = TxCorePipe.txCore.TxGetInsInfo();
			// There is no break, so if several items match, the last one wins, unlike in
			// getSelectIndex.
			for (int i = 0; i < gInsList.size(); i++) {
				if (_isSamePiano(gInsList.get(i), currentPiano))
					resultIndex = i;
			}
		} else if (location >= gInsList.size()) {
			resultIndex = 0;
		}

		if ( resultIndex >= 0) {
			TxCorePipe.txCore.selectPianoListItem(gInsList.get(resultIndex));
			// Every selection also resets the note format from the default notation setting.
			TxCorePipe.txCore.TxSetInsNoteformat((short) PianoSettingsHelper.getDefaultNotationFormat());
		}
	}

	/**
	 * Matches on exact, case-sensitive equality of brand, model and pid; the overload below does
	 * the same against an owner record.
	 */
	private boolean _isSamePiano(TxCore.JTXPianoListItem piano, TxCore.JTxInsInfo current) {
		return (piano.brand.equals(current._szInsBrand) && piano.model.equals(current._szInsModel) && piano.pid.equals(current._szPID));
	}

	private boolean _isSamePiano(TxCore.JTXPianoListItem piano, TxCore.JTxInsOwnerInfo current) {
		return (piano.brand.equals(current._szInsBrand) && piano.model.equals(current._szInsModel) && piano.pid.equals(current._szPID));
	}

	/**
	 * Reads element 0 of the count array the core returns for its current instrument type.
	 */
	public int getDatabasePianos() {
		int[] nCount = TxCorePipe.txCore.getInstrumentCount((short) TxCorePipe.txCore.TxGetInsType());
		return nCount[0];
	}

	/**
	 * Reruns the stored or cleared search and may narrow it to pianos due within the untuned-days
	 * window. It then either zeroes the stored orders or re-sorts by shownOrder. Returns true only
	 * when the narrowing was applied.
	 */
	public boolean resetPianoList(boolean clearKey, boolean keepSelect, boolean triggerFilter) {
		boolean selectUntunedPiano = false;
		if (clearKey) {
			keyBrand = "";
			keyModel = "";
			keyPid = "";
			keySearchWord = "";
			lastbegindate = 0;
			lastenddate = 0;
			nextbegindate = 0;
			nextenddate = 0;
			fromManufactureYear = 0;
			toManufactureYear = 0;
		}
		_doSearch();

		if (triggerFilter) {
			int checkDays = PianoSettingsHelper.getUntunedPianoDays();
			if (checkDays > 0) {
				// The window runs from one day after the epoch to now plus checkDays days, so
				// undated items (nextTuningDate 0) fall outside it. With checkDays 3 the end is
				// now + 259,200,000 ms; the 24L keeps the product in long arithmetic.
				long from = (new Date(0)).getTime() + 86400000;
				long to = (new Date()).getTime() + checkDays * 24L * 60 * 60 * 1000;
				// Counts first and filters only if something matches, so this step never empties
				// the list.
				int count2Switch = searchPianoList(gInsList, from, to, false);
				if (count2Switch > 0) {
					searchPianoList(gInsList, from, to, true);
					selectUntunedPiano = true;
				}
			}
		}

		// keepSelect zeroes three stored directions and skips re-sorting, so the core's order
		// stays.
		if (keepSelect) {
			setOwnerOrder(0);
			setPinaoOrder(0);
			setLastTuningOrder(0);
		} else if (shownOrder != null)	// a reload keeps the order on screen, not the one stored for the next press
			Collections.sort(gInsList, shownOrder);

		return selectUntunedPiano;
	}

	/**
	 * Counts items whose nextTuningDate lies in fromTime..toTime inclusive. With isApply it also
	 * replaces gInsList with a new list of those items, whichever list was passed in.
	 */
	private int searchPianoList(ArrayList<TxCore.JTXPianoListItem> list, long fromTime, long toTime, boolean isApply) {
		int count = 0;
		if (isApply) {
			ArrayList<TxCore.JTXPianoListItem> newList = new ArrayList<>();
			for (TxCore.JTXPianoListItem piano : list) {
				if (piano.nextTuningDate >= fromTime && piano.nextTuningDate <= toTime) {
					count++;
					newList.add(piano);
				}
			}
			gInsList = newList;
		} else {
			for (TxCore.JTXPianoListItem piano : list) {
				if (piano.nextTuningDate >= fromTime && piano.nextTuningDate <= toTime)
					count++;
			}
		}
		return count;
	}

	/*
	 * 重置列表
	 * 1，清空检索词
	 * 2，重新检索列表
	 * */
	private boolean _resetPianoList(boolean clearkey, boolean bResetSort, boolean checkUntuned) {
		if (clearkey) {
			keyBrand = "";
			keyModel = "";
			keyPid = "";
			keySearchWord = "";
			lastbegindate = 0;
			lastenddate = 0;
			nextbegindate = 0;
			nextenddate = 0;
			fromManufactureYear = 0;
			toManufactureYear = 0;
		}
		_doSearch();
		Log.i(TAG, "重置列表，数量=" + gInsList.size());
		// 若有未调音钢琴，只保留未调音钢琴列表
		if (checkUntuned) {
			ArrayList<TxCore.JTXPianoListItem> list = new ArrayList<>();
			for (TxCore.JTXPianoListItem pianoListItem : gInsList) {
				if (pianoListItem.untunedPiano)
					list.add(pianoListItem);
			}
			// When no item is flagged untuned, the full list stays instead of an empty one.
			if (list.size() > 0)
				gInsList = list;
			Log.i(TAG, "按待调律天数搜索，数量=" + gInsList.size());
		}

		// True when at least one piano remains.
		return (gInsList.size() > 0);
	}

	/**
	 * Index of the first item that matches the core's current piano, or -1 if none does.
	 */
	public int getSelectIndex() {
		TxCore.JTxInsInfo currentPiano = TxCorePipe.txCore.TxGetInsInfo();
		int result = -1;
		for (int i = 0; i < gInsList.size(); i++) {
			if (_isSamePiano(gInsList.get(i), currentPiano)) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * True only when the current owner has both a non-empty FirstName and a non-empty Contact.
	 * getTelephone returns Contact under the same rule, and "" otherwise.
	 */
	public boolean hasTelephone() {
		TxCore.JTxInsOwnerInfo owner = TxCorePipe.txCore.getInsOwner(TxCorePipe.txCore.TxGetInsInfo());
	  return !(owner.FirstName.isEmpty() || owner.Contact.isEmpty());
	}

	public String getTelephone() {
		TxCore.JTxInsOwnerInfo owner = TxCorePipe.txCore.getInsOwner(TxCorePipe.txCore.TxGetInsInfo());
		String result = "";
		if (!(owner.FirstName.isEmpty() || owner.Contact.isEmpty()))
			result = owner.Contact;
		return result;
	}

	// 按钢琴、持有人、调律日期或索引编号对列表排序
	public int orderListByOwner(boolean forceOwner, boolean forcePiano, boolean forceLastTuning, boolean forceIndex, boolean rotateOrder) {
		ComparatorPianoItem comparator;
		// The first flag set wins, in the order piano, owner, tuning, index. The stored value
		// picks the direction, shownOrder remembers it, and rotateOrder stores the next value,
		// which is what gets returned. Piano example: stored 0 sorts descending and stores 1, the
		// next press sorts ascending and stores -1, and so on. With no flag set, nothing is sorted
		// and 0 is returned.
		int savePianoOrder = getPinaoOrder();
		int ownerOrder = getOwnerOrder();
		int lastTuningOrder = getLastTuningOrder();
		int indexOrder = getIndexOrder();

		if (forcePiano) {
			if (savePianoOrder == 1) {
				comparator = new ComparatorPianoItem(com_piano, true);
				Collections.sort(gInsList, comparator);
			} else {
				comparator = new ComparatorPianoItem(com_piano, false);
				Collections.sort(gInsList, comparator);
			}
			shownOrder = comparator;
			if (rotateOrder)
				setPinaoOrder((savePianoOrder == 1) ? -1 : 1);
			return getPinaoOrder();
		} else if (forceOwner) {
			if (ownerOrder == 1) {
				comparator = new ComparatorPianoItem(com_contact, true);
				Collections.sort(gInsList, comparator);
			} else {
				comparator = new ComparatorPianoItem(com_contact, false);
				Collections.sort(gInsList, comparator);
			}

			shownOrder = comparator;
			if (rotateOrder)
				setOwnerOrder((ownerOrder == 1) ? -1 : 1);
			return getOwnerOrder();
		} else if (forceLastTuning) {
			// The tuning cycle is 0 last ascending, 1 last descending, 2 next ascending, 3 next
			// descending, then back to 0. Any value outside 0 to 2 lands on next descending.
			if (lastTuningOrder == 0) {
				comparator = new ComparatorPianoItem(com_lasttuning, true);
				Collections.sort(gInsList, comparator);
			} else if (lastTuningOrder == 1) {
				comparator = new ComparatorPianoItem(com_lasttuning, false);
				Collections.sort(gInsList, comparator);
			} else if (lastTuningOrder == 2) {
				comparator = new ComparatorPianoItem(com_nexttuning, true);
				Collections.sort(gInsList, comparator);
			} else {
				comparator = new ComparatorPianoItem(com_nexttuning, false);
				Collections.sort(gInsList, comparator);
			}

			shownOrder = comparator;
			if (rotateOrder)
				setLastTuningOrder((lastTuningOrder == 3) ? 0 : (lastTuningOrder + 1));
			return getLastTuningOrder();
		} else if (forceIndex) {
			if (indexOrder == 1) {
				comparator = new ComparatorPianoItem(com_index, true);
				Collections.sort(gInsList, comparator);
			} else {
				comparator = new ComparatorPianoItem(com_index, false);
				Collections.sort(gInsList, comparator);
			}

			shownOrder = comparator;
			if (rotateOrder)
				setIndexOrder((indexOrder == 1) ? -1 : 1);
			return getIndexOrder();
		} else {
			return 0;
		}
	}
}
