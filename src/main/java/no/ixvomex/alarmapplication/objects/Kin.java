/*
 * Holds a contact person's ids, name, number, country code and two alarm-related statuses. Each
 * constructor fills only some fields, and the rest stay null, PENDING or DEACTIVATED; selected
 * starts false. Alarm's request builders read isSelected and getKinId to choose which kin ids go
 * into a request.
 */
package no.ixvomex.alarmapplication.objects;

/**
 * Kin class. Object holding data related to a kin.
 *
 */
public class Kin {
	
	public static enum KinAcceptanceStatus {ACCEPTED, REJECTED, PENDING};
	public static enum KinActivatedForAlarmStatus {DEACTIVATED, ACTIVATED};
	
	/**
	 * Private fields
	 */
	private String _kinId;
	private String _name;
	private String _mobileNumber;
	private String _countryCode;
	/**
	 * Kept by every constructor that takes an activation status instead.
	 */
	private KinAcceptanceStatus _acceptanceStatus = KinAcceptanceStatus.PENDING;
	/**
	 * Kept by every constructor that takes an acceptance status instead.
	 */
	private KinActivatedForAlarmStatus _activatedStatus = KinActivatedForAlarmStatus.DEACTIVATED;
	private String _alarmKinId;
	/**
	 * Changed only by setSelected; Alarm sends this kin's id only while it is true.
	 */
	private boolean selected;
	
	
	/**
	 * Class constructor.
	 * @param alarmKinId
	 * @param kinId
	 * @param kinName
	 * @param kinNumber
	 * @param acceptanceStatus
	 */
    public Kin(String alarmKinId, String kinId, String kinName, String kinNumber, KinAcceptanceStatus acceptanceStatus) 
    {
    	// This is the only constructor that sets the alarm-kin id; country code stays null.
    	_alarmKinId = alarmKinId;
    	_kinId = kinId;
    	_name = kinName;
    	_mobileNumber = kinNumber;
    	_acceptanceStatus = acceptanceStatus;
    }
    
	/**
	 * Class constructor.
	 * @param kinId
	 * @param kinName
	 * @param kinNumber
	 * @param acceptanceStatus
	 */
    public Kin(String kinId, String kinName, String kinNumber, KinAcceptanceStatus acceptanceStatus) 
    {
    	// Alarm-kin id and country code stay null here.
    	_kinId = kinId;
    	_acceptanceStatus = acceptanceStatus;
    	_name = kinName;
    	_mobileNumber = kinNumber;
    }
    
    /**
     * Class constructor.
     * @param kinId
     * @param kinName
     * @param kinNumber
     * @param activatedStatus
     */
    public Kin(String kinId, String kinName, String kinNumber,KinActivatedForAlarmStatus activatedStatus) 
    {
    	// Sets the activation status while acceptance keeps its PENDING default; alarm-kin id and
    	// country code stay null.
    	_kinId = kinId;
    	_activatedStatus = activatedStatus;
    	_name = kinName;
    	_mobileNumber = kinNumber;
    }
    
    /**
     * Class constructor. Use this when creating a new kin.
     * @param kinName
     * @param kinNumber
     * @param kinCountryNumber
     */
    public Kin(String kinName, String kinNumber, String kinCountryNumber)
    {
    	// Leaves both ids null and both statuses at their defaults; only name, number and country
    	// code are filled.
    	_name = kinName;
    	_mobileNumber = kinNumber;
    	_countryCode = kinCountryNumber;
    }
    
    /**
	 * Getters and Setters.
	 */
    public String getKinId() {
		return _kinId;
	}

	public void setKinId(String kinId) {
		this._kinId = kinId;
	}

	public String getCountryCode() {
		return _countryCode;
	}

	public void setCountryCode(String countryCode) {
		this._countryCode = countryCode;
	}

	public KinAcceptanceStatus getAcceptanceStatus() {
		return _acceptanceStatus;
	}

	public void setAcceptanceStatus(KinAcceptanceStatus acceptanceStatus) {
		this._acceptanceStatus = acceptanceStatus;
	}

	public KinActivatedForAlarmStatus getActivatedStatus() {
		return _activatedStatus;
	}

	public void setActivatedStatus(KinActivatedForAlarmStatus activatedStatus) {
		this._activatedStatus = activatedStatus;
	}

	public String getAlarmKinId() {
		return _alarmKinId;
	}

	public void setAlarmKinId(String alarmKinId) {
		this._alarmKinId = alarmKinId;
	}

	public String getMobileNumber() {
		return _mobileNumber;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setMobileNumber(String mobileNumber) {
		this._mobileNumber = mobileNumber;
	}

	/**
	 * Reads the same field as getCountryCode, and setCountryNumber writes the field that
	 * setCountryCode writes, so the two pairs are interchangeable.
	 */
	public String getCountryNumber() {
		return _countryCode;
	}

	public void setCountryNumber(String countryNumber) {
		this._countryCode = countryNumber;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
