/*
 * Data holder for one certificate application, passed between the applet and DownloadHelper. The
 * applet sets appliationId and passCode from the form before verification, and
 * getApplicationDetails builds a full instance from the service's applicantData. The PFX password
 * is added just before a PFX request.
 */
package com.aldenor.model;

/**
 * The certificate applicant, as the verify service describes the application.
 */
public class Subscriber {

    /**
     * An Integer, so it can be null. The applet fills it from Integer.valueOf and converts it to a
     * string for the passcode update.
     */
    private Integer appliationId;
    /**
     * Holds the passcode exactly as typed, untrimmed, for the verification request.
     */
    private String passCode;
    /**
     * Set by savePfx just before the PFX download. It stays null on the token path.
     */
    private String pfxPassword;
    /**
     * Used in the CSR subject, the token alias and the default PFX file name, so the value also
     * shapes those.
     */
    private String commonName;
    private String mobile;
    private String email;
    /**
     * Compared without regard to case against "Combo" and "Encryption" by the applet. For a
     * non-combo application it is the type sent with the CSR and the PFX request.
     */
    private String certType;
    private String certClass;
    private String certClassInternalName;
    private String subscriberType;
    private String orgName;
    private String orgType;
    private String pan;
    private String gender;
    private String dob;
    private String country;
    private String nationality;
    private String state;
    private String city;
    private String pincode;
    /**
     * Shown as text in the details area without being parsed.
     */
    private String validity;
    private String address;

    public Integer getAppliationId() {
        return appliationId;
    }

    public void setAppliationId(Integer appliationId) {
        this.appliationId = appliationId;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public String getPfxPassword() {
        return pfxPassword;
    }

    public void setPfxPassword(String pfxPassword) {
        this.pfxPassword = pfxPassword;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public String getCertClass() {
        return certClass;
    }

    public void setCertClass(String certClass) {
        this.certClass = certClass;
    }

    public String getCertClassInternalName() {
        return certClassInternalName;
    }

    public void setCertClassInternalName(String certClassInternalName) {
        this.certClassInternalName = certClassInternalName;
    }

    public String getSubscriberType() {
        return subscriberType;
    }

    public void setSubscriberType(String subscriberType) {
        this.subscriberType = subscriberType;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
