/*
 * Builds a two-level RecyclerView list of contact groups and their contacts from one flat row
 * list, where a group's contacts sit directly beneath it only while it is expanded. setmDatas
 * turns group and phonebook lists into collapsed group rows, each holding its contacts in a child
 * list. Tapping a group inserts or removes those rows in place. Tapping a contact reports it
 * through Callback and toggles one highlighted row.
 */
package com.ixdavo.misc.contacts;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixdavo.misc.SysSpecial;
import com.ixdavo.model.group.GroupItem;
import com.ixdavo.panel.R;
import com.ixdavo.v700.Constants;
import com.ixdavo.v700.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactTreeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private static final String TAG = "ContactTreeAdapter";
	/**
	 * Visible rows in display order: group rows (view type 9), each followed by its contact rows
	 * (view type 3) while expanded; adapter positions index straight into this list.
	 */
	private List<ContactTreeModel> mDatas = new ArrayList<>();
	private Context mContext;
	private Callback mCallback;
	/**
	 * Adapter position of the highlighted contact row, or -1 for none; expand and collapse reset
	 * it because inserting or removing rows shifts positions.
	 */
	private int selectedIndex = -1;
	private final boolean showContactBar;
	/**
	 * These four size overrides stay at -1 until setParentTextSize is called, and -1 tells the
	 * bind code to leave the layout's own size alone.
	 */
	private float parentTextSize = -1;
	private float childTextSize = -1;
	private float namePictureWidth = -1;
	private float childHeight = -1; //另存不同子项高度

	public ContactTreeAdapter(Context context)
	{
		mContext = context;
		showContactBar = context.getResources().getBoolean(R.bool.show_contact_bar);
	}

	/**
	 * Rebuilds every row and redraws the whole list, so all groups come back collapsed.
	 */
	public void setmDatas(List<Phonebook.ItemG> lList, List<GroupItem> rList)
	{
		this.initData(lList, rList);
		this.notifyDataSetChanged();
	}

	// 初始化数据源
	private void initData(List<Phonebook.ItemG> lList, List<GroupItem> rList)
	{
		mDatas.clear();
		HashMap<String, Integer> groupName = new HashMap<>();
		// One collapsed group row per GroupItem, in the given order, with the group id stored as a
		// string and the total group count stored as max.
		for(int i = 0; i < rList.size(); i++)
		{
			groupName.put(rList.get(i).getName(), rList.get(i).getId());
			GroupItem gData = rList.get(i);
			ContactTreeModel parentModel = new ContactTreeModel(9, rList.size(), "" + gData.getId(), gData.getName(), 0, "",
					-1, "", "", "");
			mDatas.add(parentModel);
		}

		// Each phonebook entry is matched against every group row by numeric id. An entry whose
		// groupId matches no group is dropped, and one matching several rows with the same id is
		// added to each. mDatas holds only group rows here, so every id parsed came from an int.
		for(int i = 0; i < lList.size(); i++) 
		{
			Phonebook.ItemG gData = lList.get(i);
			for(int j = 0; j < mDatas.size(); j++) 
			{
				ContactTreeModel parentModel = mDatas.get(j);
				if((lList.get(i).groupId == Integer.parseInt(parentModel.getId())))
				{
					ContactTreeModel childModel = new ContactTreeModel(3, 0, "", gData.getName(), gData.type, gData.number, gData.sipAccount,
							gData.sipAddr, gData.ipAddr, gData.apartment);
					// The first contact of a group creates its child list and is flagged first,
					// which later shows the column header above it.
					if(parentModel.getChildList() == null || parentModel.getChildList().isEmpty())
					{
						childModel.setFirst();
						parentModel.setChildList((List<ContactTreeModel>)new ArrayList<ContactTreeModel>());
					}
					mDatas.get(j).getChildList().add(childModel);
				}
			}
		}

	}


	@Override
	public int getItemViewType(int position) {
		if(mDatas.size() > 0){
			return mDatas.get(position).getViewType();
		}else{
			return super.getItemViewType(position);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Log.i(TAG, "________________onCreateViewHolder__________________" + viewType);
		switch (viewType) {
			case 9:
				View view = LayoutInflater.from(mContext).inflate(R.layout.item_contact_call_parent, parent, false);
				return new ParentViewHolder(view);
			case 3:
				view = LayoutInflater.from(mContext).inflate(R.layout.item_contact_call_child, parent, false);
				return new ChildViewHolder(view);
			default:
				return null;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof ParentViewHolder)
		{
			final ContactTreeModel treeModel = mDatas.get(position);
			if (Constants.INSTANCE.isLayoutRtl(mContext)){
				((ParentViewHolder) holder).tvName.setGravity(Gravity.RIGHT);
			}else {
				((ParentViewHolder) holder).tvName.setGravity(Gravity.LEFT);
			}

			if (treeModel.getName().isEmpty())
			{
				((ParentViewHolder) holder).tvName.setText(mContext.getString(R.string.default_group_name));
			}
			else
			{
				((ParentViewHolder) holder).tvName.setText(treeModel.getName());
			}

			if (parentTextSize != -1)
			{
				((ParentViewHolder) holder).tvName.setTextSize(parentTextSize);
			}
			// The arrow points up while expanded and down while collapsed, and is hidden for a
			// group with no contacts because such a group cannot expand.
			if(treeModel.getChildList() != null && !treeModel.getChildList().isEmpty())
			{
				if (treeModel.isExpand())
				{
					((ParentViewHolder) holder).ivArrow.setVisibility(View.VISIBLE);
					((ParentViewHolder) holder).ivArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_arrow_up));
				}
				else
				{
					((ParentViewHolder) holder).ivArrow.setVisibility(View.VISIBLE);
					((ParentViewHolder) holder).ivArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_arrow_down));
				}
			}
			else
			{
				((ParentViewHolder) holder).ivArrow.setVisibility(View.INVISIBLE);
			}

			((ParentViewHolder) holder).layoutMain.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// The position is read at click time rather than captured at bind time,
					// because earlier expands and collapses may have moved this row.
					int position = holder.getAdapterPosition();
					ContactTreeModel model = mDatas.get(position);
					if (model.getType() == 3 && model.getChildList().isEmpty())
					{
						if (mCallback != null)
						{
							mCallback.onClickSelect(v, position, model);
						}
						return;
					}
					List<ContactTreeModel> childList = model.getChildList();
					if (childList != null && !childList.isEmpty())
					{
						// Collapsing relies on the contacts sitting right after the group, which
						// expanding guarantees. For a group at 2 with 3 contacts, the row at index
						// 3 is removed three times, deleting old rows 3, 4 and 5.
						if (model.isExpand())
						{
							((ParentViewHolder) holder).ivArrow.setVisibility(View.VISIBLE);
							((ParentViewHolder) holder).ivArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_arrow_down));
							for (int i = 1; i <= childList.size(); i++)
							{
								mDatas.remove(position + 1);
								ContactTreeAdapter.this.notifyItemRemoved(position + 1);
							}
							selectedIndex = -1;
							model.setExpand(false);
						}
						else
						{
							((ParentViewHolder) holder).ivArrow.setVisibility(View.VISIBLE);
							((ParentViewHolder) holder).ivArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_arrow_up));
							// Inserting from the last child backwards at position + 1 keeps list
							// order: with A, B, C, inserting C, then B, then A leaves A, B, C
							// below the group.
							for(int i = childList.size() - 1; i >= 0; i--)
							{
								ContactTreeModel c = childList.get(i);
								mDatas.add(position + 1, c);
								ContactTreeAdapter.this.notifyItemInserted(position + 1);
							}
							selectedIndex = -1;
							model.setExpand(true);
						}
						((RecyclerView) v.getParent()).getItemAnimator().setAddDuration(0);
					}
				}
			});
		}
		else if (holder instanceof ChildViewHolder)
		{
			final ContactTreeModel treeModel = mDatas.get(position);
			Log.e("dev_user", "holder instanceof ChildViewHolder:"+treeModel);
			// The header with name and apartment captions is drawn only above a group's first
			// contact, and only when the show_contact_bar resource is true. Other rows use GONE so
			// the header takes no space.
			if (showContactBar && treeModel.isFirst())
			{
				((ChildViewHolder) holder).llContractBar.setVisibility(View.VISIBLE);
				if (childTextSize != -1)
				{
					((ChildViewHolder) holder).tvNameK.setTextSize(childTextSize);
					((ChildViewHolder) holder).tvApartment.setTextSize(childTextSize);
				}
				((ChildViewHolder) holder).tvNameK.setText(mContext.getString(R.string.name));
				((ChildViewHolder) holder).tvApartment.setText(mContext.getString(R.string.apartment_no));
			}
			else
			{
				((ChildViewHolder) holder).llContractBar.setVisibility(View.GONE);
			}

			((ChildViewHolder) holder).tvName.setText(treeModel.getName());
			// When hideNo is 1 the number column shows a dash; otherwise it shows the contact's
			// apartment, not its number.
			if (SysSpecial.contact.hideNo == 1)
			{
				((ChildViewHolder) holder).tvNumber.setText("—");
			}
			else
			{
				((ChildViewHolder) holder).tvNumber.setText(treeModel.getApartment());
			}

			if (childTextSize != -1)
			{
				((ChildViewHolder) holder).tvName.setTextSize(childTextSize);
				((ChildViewHolder) holder).tvNumber.setTextSize(childTextSize);
			}

			// The stored height resizes the inner ll1 view, which is checked for null because the
			// lookup may find nothing. The stored width resizes the user picture.
			if (childHeight != -1)
			{
				View ll1 = ((ChildViewHolder) holder).itemView.findViewById(R.id.ll1);
				if (ll1 != null)
				{
					utils.setViewSize(ll1, -1, childHeight);
				}
			}
			if (namePictureWidth != -1)
			{
				utils.setViewSize(((ChildViewHolder) holder).ivUser, namePictureWidth, -1);
			}

			// Only the row at selectedIndex gets the translucent white background. Every other row
			// clears it, because holders are reused across positions.
			if(selectedIndex == position)
			{
				((ChildViewHolder) holder).layoutMain.setBackgroundColor(mContext.getResources().getColor(R.color.transparent_white));
			}
			else
			{
				((ChildViewHolder) holder).layoutMain.setBackground(null);
			}

			((ChildViewHolder) holder).layoutMain.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The callback gets the model captured at bind time and runs before the
					// highlight toggles. Tapping the highlighted row again clears the highlight,
					// and the full refresh redraws both the old and the new row.
					if(mCallback !=  null)
					{
						mCallback.onClickSelect(v, holder.getAdapterPosition(), treeModel);
					}
					int position = holder.getAdapterPosition();
					if(selectedIndex == position)
					{
						selectedIndex = -1;
					}
					else
					{
						selectedIndex = position;
					}
					notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public int getItemCount() 
	{
		return mDatas.size();
	}

	/**
	 * Sets the highlight without redrawing; a refresh must follow for it to show.
	 */
	public void setSelected(int index)
	{
		selectedIndex = index;
	}

	// 一二级tree点击事件接口
	public interface Callback 
	{
		void onClickSelect(View v , int position, ContactTreeModel model);
	}

	public void setCallback(Callback callback) 
	{
		mCallback = callback;
	}

	public static class ParentViewHolder extends RecyclerView.ViewHolder 
	{
		View layoutMain;
		TextView tvName;
		ImageView ivArrow;

		public ParentViewHolder(View itemView) 
		{
			super(itemView);
			layoutMain = itemView.findViewById(R.id.layout_main);
			tvName = itemView.findViewById(R.id.tv_name);
			ivArrow = itemView.findViewById(R.id.iv_arrow);
		}
	}

	public static class ChildViewHolder extends RecyclerView.ViewHolder
	{
		View layoutMain;
		TextView tvName;
		TextView tvNumber;
		View llContractBar;
		TextView tvNameK;
		TextView tvApartment;
		View ivUser;
		public ChildViewHolder(View itemView)
		{
			super(itemView);
			layoutMain = itemView.findViewById(R.id.layout_main);
			tvName = itemView.findViewById(R.id.tv_name);
			tvNumber = itemView.findViewById(R.id.tv_number);
			llContractBar = itemView.findViewById(R.id.ll_contractBar);
			tvNameK = itemView.findViewById(R.id.tv_nameK);
			tvApartment = itemView.findViewById(R.id.tv_apartment);
			ivUser = itemView.findViewById(R.id.ivUser);
		}
	}


	/**
	 * @Description:设置字体大小
	 */
	public void setParentTextSize(float parentTextSize, float childTextSize, boolean isNotify, float namePictureWidth, float childHeight)
	{
		this.parentTextSize = parentTextSize;
		this.childTextSize = childTextSize;
		this.namePictureWidth = namePictureWidth;
		this.childHeight = childHeight;
		// When isNotify is false, the new sizes take effect only as rows are next bound.
		if(isNotify)
		{
			notifyDataSetChanged();
		}
	}
	
}
