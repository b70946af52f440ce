/*
 * Holds one country's names, dialing and country codes, and phone-number validation data. All of
 * it is fixed at construction, since there are no setters.
 */
package no.ixvomex.alarmapplication.objects;

import java.util.ArrayList;

/**
 * This class hold a countries data, english name, dialing code, country code,native name, validation length and validation begins.
 */
public class Country {
	/**
	 * Variables
	 */
	private String englishName;
	private String dialingCode;
	private String nativeName;
	private String countryCode;
	/**
	 * Stored unchecked; this class never applies it or validationBegins itself.
	 */
	private int validationLength;
	private ArrayList<String> validationBegins;
	
	/**
	 * Class constructor.
	 * @param englishName
	 * @param dialingCode
	 * @param nativeName
	 * @param countryCode
	 * @param validationLength
	 * @param validationBegins
	 */
	public Country(String englishName,String dialingCode,String nativeName,String countryCode,int validationLength,ArrayList<String> validationBegins){
		this.englishName = englishName;
		this.dialingCode = dialingCode;
		this.nativeName = nativeName;
		this.countryCode = countryCode;
		this.validationLength = validationLength;
		this.validationBegins = validationBegins;
	}
	
	public String getEnglishName(){
		return englishName;
	}
	
	public String getDialingCode(){
		return dialingCode;
	}
	
	public String getnativeName(){
		return nativeName;
	}
	
	public String getCountryCode(){
		return countryCode;
	}
	
	public int getValidationLength(){
		return validationLength;
	}
	
	/**
	 * Returns the stored list itself, so changes a caller makes to it show up in this Country.
	 */
	public ArrayList<String> getValidationBegins(){
		return validationBegins;
	}
}
