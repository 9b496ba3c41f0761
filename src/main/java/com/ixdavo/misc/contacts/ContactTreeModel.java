/*
 * Serializable tree node used both as a group row and as a contact row: viewType picks the row
 * kind. A group keeps its contacts in childList, and isExpand records whether they are currently
 * shown. Values come from the constructor and plain accessors, with no checks.
 */
package com.ixdavo.misc.contacts;

import java.io.Serializable;
import java.util.List;

public class ContactTreeModel implements Serializable
{
	/**
	 * 9 for a group row and 3 for a contact row; this is the value the adapter's getItemViewType
	 * returns.
	 */
	private int viewType;
	private String id;
	private String name;
	private int type;
	private String number;
	/**
	 * Group rows store the total number of groups here, and contact rows pass 0.
	 */
	private int max;
	private int sip;
	private String sipAddr = "";
	private String ipAddr = "";
	private String apartment = "";
	/**
	 * Set only through setFirst and never cleared, so a node stays marked first once it is
	 * flagged.
	 */
	private boolean isFirst;
	/**
	 * Null until the first child is added, so callers check for null as well as for an empty list.
	 */
	private List<ContactTreeModel> childList;
	private boolean isExpand = false;

	/**
	 * @Description:新建一个树节点对象
	 */
	public ContactTreeModel(int viewType, int max, String id, String name, int type, String number,
							int sip, String sipAddr, String ipAddr , String apartment)
	{
		super();
		this.viewType = viewType;
		this.max = max;
		this.id = id;
		this.sip = sip;
		this.name = name;
		this.type = type;
		this.number = number;
		this.ipAddr = ipAddr;
		this.sipAddr = sipAddr;
		this.apartment = apartment;
	}

	/**
	 * Returns the primitive field boxed as a Boolean, so it is never null.
	 */
	public Boolean isFirst() {
		return isFirst;
	}

	public void setFirst() {
		isFirst = true;
	}

	public String getSipAddr() {
		return sipAddr;
	}

	public String getApartment() {
		return apartment;
	}

	public void setApartment(String apartment) {
		this.apartment = apartment;
	}

	public void setSipAddr(String sipAddr) {
		this.sipAddr = sipAddr;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public boolean isExpand() 
	{
		return isExpand;
	}

	public void setExpand(boolean expand)
	{
		isExpand = expand;
	}

	public int getViewType() 
	{
		return viewType;
	}

	public void setViewType(int viewType) 
	{
		this.viewType = viewType;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id) 
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type) 
	{
		this.type = type;
	}

	public String getNumber()
	{
		return number;
	}

	public void setNumber(String number) 
	{
		this.number = number;
	}

	public int getMax() 
	{
		return max;
	}

	public void setMax(int max) 
	{
		this.max = max;
	}

	public int getSip()
	{
		return sip;
	}

	public void setSip(int sip) 
	{
		this.sip = sip;
	}

	public List<ContactTreeModel> getChildList() 
	{
		return childList;
	}

	public void setChildList(List<ContactTreeModel> childList)
	{
		this.childList = childList;
	}

	@Override
	public String toString() 
	{
		// Prints the child list by calling each child's toString in turn, but leaves out the SIP,
		// IP and apartment fields.
		return "ContactTreeModel{" +
				"viewType=" + viewType +
				", id='" + id + '\'' +
				", name='" + name + '\'' +
				", type=" + type +
				", number='" + number + '\'' +
				", max=" + max +
				", sip=" + sip +
				", isFirst=" + isFirst +
				", childList=" + childList +
				", isExpand=" + isExpand +
				'}';
	}
}
