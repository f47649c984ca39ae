package cn.com.ralvivan.model;

/**
 * The fields of an ID card as IdCardParser reads them.
 */
public class IdentityCard {
	public String name;
	public String enname;
	public String gender;
	public String ethnic;
	public String birthday;
	public String address;
	public String number;
	public String signedBy;
	public String startDate;
	public String endDate;
	public String passnumber;
	public String numberofissue;
	public String version;
	public String type;
}
