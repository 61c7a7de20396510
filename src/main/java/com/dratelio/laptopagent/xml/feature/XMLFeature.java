/*
 * Maps one <feature> XML element to and from Java through JAXB. Each value is held as a plain
 * field and bound through an annotated getter with a matching setter. Most values travel as child
 * elements with snake_case names, while type is carried as an attribute of <feature> itself.
 * Identity rests on featureId alone, since equals and hashCode both read only that field.
 */
package com.dratelio.laptopagent.xml.feature;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * 
 * Feature XML Object. Contains all the information about the particular
 * feature
 * 
 */
@XmlRootElement(name="feature")
public class XMLFeature 
{
	private String featureId;
	private String featureName;
	private String startDate;
	private String endDate;
	private String featureTerm;
	private String featureDesc;
	private String status;
	private String featureDuration;
	private String licenseKey;
	private String type;
	/**
	 * Stays false when the XML has no software_upgrade_required element, because the setter is
	 * then never called.
	 */
	private boolean software_upgrade_required;


	/**
	 * required=true marks feature_name as mandatory in a schema generated from this class; the
	 * getter itself does no check.
	 */
	@XmlElement (name="feature_name", required=true)
	public final String getFeatureName() 
	{
		return featureName;
	}
	
	public final void setFeatureName(String value) 
	{
		featureName = value;
	}
	
	@XmlElement (name="start_date")
	public final String getStartDate() 
	{
		return startDate;
	}
	
	public final void setStartDate(String value) 
	{
		startDate = value;
	}	
		
	@XmlElement (name="end_date")
	public final String getEndDate() 
	{
		return endDate;
	}
	
	public final void setEndDate(String value) 
	{
		endDate = value;
	}
	
	@XmlElement (name="feature_term")
	public final String getFeatureTerm() 
	{
		return featureTerm;
	}
	
	public final void setFeatureTerm(String value) 
	{
		featureTerm = value;
	}	
	
	@XmlElement (name="feature_desc")
	public final String getFeatureDesc() 
	{
		return featureDesc;
	}
	
	public final void setFeatureDesc(String value) 
	{
		featureDesc = value;
	}
	
	/**
	 * Bound as an attribute, as in <feature type=...>, not as a child element.
	 */
	@XmlAttribute(name="type")
	public final String getType()
	{
		return type;
	}
	
	public final void setType(String value)
	{
		type = value;
	}
	
	@XmlElement (name="feature_id")
	public final String getFeatureId() 
	{
		return featureId;
	}
	
	public final void setFeatureId(String value) 
	{
		featureId = value;
	}
	
	@XmlElement (name="status")
	public final String getStatus() 
	{
		return status;
	}
	
	public final void setStatus(String value) 
	{
		status = value;
	}	
	
	@XmlElement (name="feature_duration")
	public final String getFeatureDuration() 
	{
		return featureDuration;
	}
	
	public final void setFeatureDuration(String value) 
	{
		featureDuration = value;
	}	
		
	@XmlElement (name="license_key")
	public final String getLicenseKey() 
	{
		return licenseKey;
	}
	
	public final void setLicenseKey(String value) 
	{
		licenseKey = value;
	}	
	
	@XmlElement (name="software_upgrade_required")
	public final boolean isSoftwareUpgradeRequired() 
	{
		return software_upgrade_required;
	}
	
	public void setSoftwareUpgradeRequired(boolean software_upgrade_required) 
	{
		this.software_upgrade_required = software_upgrade_required;
	}
	
	@Override
	public boolean equals(Object obj) 
	{
		// Only featureId is compared, so two features with different names or dates still match.
		// When this featureId is null, the result is false for any argument.
		if(obj != null && obj instanceof XMLFeature)
		{
			XMLFeature ref = (XMLFeature)obj;
			
			if(this.featureId != null && this.featureId.equals(ref.getFeatureId()))
				return true;
		}
		return  false;
	}
	
	@Override
	public int hashCode() 
	{
		// Hashes the same single field that equals compares, with 0 for a null id, so features
		// that match also share a hash code.
		return featureId != null ? featureId.hashCode() : 0;
	}
}
