// Stand-in for SectionedBaseAdapter (za.co.immedia.pinnedheaderlistview), written from this app's
// callers (SettingsAdapter). A subclass describes sections; this adapter lays them out as flat list
// rows, each section as its header row followed by its item rows. Headers and items are two view
// types, so a recycled row is only ever handed back to the same kind.
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/** the section of a flat row, or -1 past the end */
	public int getSectionForPosition(int position) {
		for (int section = 0; section < getSectionCount(); section++) {
			int rows = 1 + getCountForSection(section);
			if (position < rows) {
				return section;
			}
			position -= rows;
		}
		return -1;
	}

	/** the item index of a flat row within its section; -1 for the header row */
	public int getPositionInSectionForPosition(int position) {
		for (int section = 0; section < getSectionCount(); section++) {
			int rows = 1 + getCountForSection(section);
			if (position < rows) {
				return position - 1;
			}
			position -= rows;
		}
		return -1;
	}

	public boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) == -1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			count += 1 + getCountForSection(section);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		int inSection = getPositionInSectionForPosition(position);
		return inSection == -1 ? null : getItem(getSectionForPosition(position), inSection);
	}

	@Override
	public long getItemId(int position) {
		int inSection = getPositionInSectionForPosition(position);
		return inSection == -1 ? 0 : getItemId(getSectionForPosition(position), inSection);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		int inSection = getPositionInSectionForPosition(position);
		return inSection == -1 ? getSectionHeaderView(section, convertView, parent)
				: getItemView(section, inSection, convertView, parent);
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
}
