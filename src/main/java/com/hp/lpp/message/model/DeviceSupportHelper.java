package com.hp.lpp.message.model;

import com.hp.lpp.HPLPPOverrideOptions;
import com.hp.lpp.message.ReadJobPropertyRequestMessage;
import com.hp.lpp.message.ReadStatusRequestMessage;
import com.hp.lpp.message.ReadSystemAttributeRequestMessage;
import com.hp.lpp.message.ReadSystemConfigRequestMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

/**
 * Answers whether a feature may be used, from a base table and an optional negotiated table set
 * later. The global force-full-compliance override makes every supports check true. The base table
 * must not be null: it is read whenever no negotiated table is set, and always by
 * getSupportedDatasets.
 */
public class DeviceSupportHelper {

    private FeatureTable mFeatureTable;
    private FeatureTable mBaseFeatureTable;

    public DeviceSupportHelper(FeatureTable baseFeatureTable) {
        this.mBaseFeatureTable = baseFeatureTable;
    }

    /**
     * 
     * @return<code>FeatureTable</code>the minimum feature negotiated feature table
     */
    public FeatureTable getFeatureTable() {
        return mFeatureTable;
    }

    /**
     * Sets the minimum feature table this table should support. Oftentimes a device will have extra features. This will
     * allow the helper to pick up the option in the feature table. 
     * @param engineMinimum
     */
    public void setFeatureTable(FeatureTable engineMinimum) {
        this.mFeatureTable = engineMinimum;
    }
    
    /**
     * Used directly to determine option setting
     */
    private boolean forceFullCompliance() {
        // Read on every call, so changing the override takes effect on the next check without
        // rebuilding this helper.
        return HPLPPOverrideOptions.getInstance().isHplppForceFullCompliance();
    }

    /**
     * Checks to see if the job property field passed in is supported by the table.
     * 
     * @param field <code>JobPropertyFields</code>- feature to verify
     * @return <code>boolean</code>if the job field is supported by the application's table
     */
    public boolean supportsJobProperty(JobPropertyFields field) {

        if (forceFullCompliance()) {
            return true;
        } else {
            // Only one table decides: the negotiated table once set (the short-circuit then skips
            // the base), else the base table. Example: negotiated supports a field the base lacks,
            // true; base supports it but negotiated lacks it, false.
            if (this.mFeatureTable != null || mBaseFeatureTable.supportsJobProperty(field)) {
                if (this.mFeatureTable == null || this.mFeatureTable.supportsJobProperty(field)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * This method adds all the job properties into a read job properties request if the tables both support it.
     * 
     * @param readJobRequest <code>ReadJobPropertyRequestMessage</code>to be sent to the device
     * @param extendedField <code>JobPropertyFields</code> feature that the application supports
     * @return the ReadJobPropertyRequest that should be sent to the device
     */
    public ReadJobPropertyRequestMessage buildReadJobProperties(ReadJobPropertyRequestMessage readJobRequest,
            JobPropertyFields... extendedField) {

        // Unsupported fields are dropped silently; the same request object is filled and returned,
        // and an empty argument list leaves it unchanged.
        for (JobPropertyFields field : extendedField) {
            if (supportsJobProperty(field)) {
                readJobRequest.addPropertyField(field);
            }
        }
        return readJobRequest;
    }
    
    public ReadJobPropertyRequestMessage buildReadJobProperties(ReadJobPropertyRequestMessage readJobRequest) {

        // Fields come from whichever table is active, then pass the same support check; with the
        // override on, every listed byte is added.
        for(Byte b :getSupportedJobProperties()) {
            
            JobPropertyFields field = JobPropertyFields.valueOf(b);
        
            if (supportsJobProperty(field)) {
                readJobRequest.addPropertyField(field);
            }
        }
        return readJobRequest;
    }

    public List<Byte> getSupportedJobProperties() {
        List<Byte> jobProperties;
        // The negotiated list replaces the base list; they are not merged.
        if(mFeatureTable!=null) {
            jobProperties = this.mFeatureTable.getJobProperties();
        } else {
            jobProperties = this.mBaseFeatureTable.getJobProperties();
        }
        return jobProperties;
    }

    /**
     * Checks to see if the system attribute passed in is supported by the table.
     * 
     * @param attribute<code>SystemAttributeFields</code>- attribute to verify
     * @return <code>boolean</code>if the attribute is supported by the application's table
     */
    public boolean supportsSystemAttribute(SystemAttributeFields attribute) {

        if (forceFullCompliance()) {
            return true;
        } else {
            // Same one-table rule as supportsJobProperty.
            if (this.mFeatureTable != null || this.mBaseFeatureTable.supportsSystemAttribute(attribute)) {
                if (this.mFeatureTable == null || this.mFeatureTable.supportsSystemAttribute(attribute)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns a <code>ReadSystemAttributeRequestMessage</code> variable arg that is filled with the read system
     * attribute arguments passed in.
     * 
     * @param extendedFields <code>SystemAttributeFields</code> to be added to the request
     * @return the <code>ReadSystemAttributeRequestMessage</code> that should be sent to the device
     */
    public ReadSystemAttributeRequestMessage buildReadSystemAttribute(SystemAttributeFields... extendedFields) {
        // Every attribute is added with no support filtering, unlike buildReadJobProperties; check
        // supportsSystemAttribute first where that matters.
        ReadSystemAttributeRequestMessage request = new ReadSystemAttributeRequestMessage();
        for (SystemAttributeFields fields : extendedFields) {
            request.addAttribute(fields);
        }
        return request;
    }

    /**
     * Checks to see if the status field passed in is supported by both
     * 
     * @param field<code>StatusFields</code>- attribute to verify
     * @return <code>boolean</code>if the attribute is supported by the application's table
     */
    public boolean supportsStatusField(StatusFields field) {

        if (forceFullCompliance()) {
            return true;
        } else {
            // Same one-table rule as supportsJobProperty.
            if (this.mFeatureTable != null || this.mBaseFeatureTable.supportsStatusField(field)) {
                if (this.mFeatureTable == null || this.mFeatureTable.supportsStatusField(field)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns a <code>ReadStatusRequestMessage</code> variable arg that is filled with the status arguments passed in.
     * 
     * @param extendedField <code>StatusFields</code> to be added to the request
     * @return the <code>ReadStatusRequestMessage</code> that should be sent to the device
     */
    public ReadStatusRequestMessage buildReadStatus(StatusFields... extendedField) {
        // No support filtering here either; callers check supportsStatusField.
        ReadStatusRequestMessage request = new ReadStatusRequestMessage();
        for (StatusFields field : extendedField) {
            request.addAttribute(field);
        }
        return request;
    }

    /**
     * Returns a <code>ReadSystemConfigRequestMessage</code> variable arg that is filled with the system config
     * arguments passed in.
     * 
     * @param extendedField <code>SystemConfigAttribute</code> to be added to the request
     * @return the <code>ReadSystemConfigRequestMessage</code> that should be sent to the device
     */
    public ReadSystemConfigRequestMessage buildReadSystemConfig(SystemConfigAttribute... extendedField) {
        // No support filtering; callers check supportsSystemConfig.
        ReadSystemConfigRequestMessage request = new ReadSystemConfigRequestMessage();
        for (SystemConfigAttribute attribute : extendedField) {
            request.addAttribute(attribute);
        }
        return request;
    }

    /**
     * Checks to see if the system config attribute passed in is supported by both
     * 
     * @param attribute<code>SystemConfigAttribute</code>- attribute to verify
     * @return <code>boolean</code>if the attribute is supported by the application's table
     */
    public boolean supportsSystemConfig(SystemConfigAttribute attribute) {
        if (forceFullCompliance()) {
            return true;
        } else {
            // Same one-table rule as supportsJobProperty.
            if (this.mFeatureTable != null || this.mBaseFeatureTable.supportsSystemConfig(attribute)) {
                if (this.mFeatureTable == null || this.mFeatureTable.supportsSystemConfig(attribute)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Checks to see if the action passed in is supported by both this table and the device's table
     * @param action <code>TriggerActionIdentifier</code> action
     * @return boolean if it is supported
     */
    public boolean supportsAction(TriggerActionIdentifier action){
        // Delegates with the action's short code, so both overloads apply the same rule.
        return supportsAction(action.getValue());
    }

    /**
     * Checks to see if the action passed in is supported by both this table and the device's table
     * @param action <code>short</code> action code
     * @return boolean if it is supported
     */
    public boolean supportsAction(short action){
        if (forceFullCompliance()) {
            return true;
        } else {
            // Same one-table rule as supportsJobProperty.
            if (this.mFeatureTable != null || this.mBaseFeatureTable.supportsTriggerAction(action)) {
                if (this.mFeatureTable == null || this.mFeatureTable.supportsTriggerAction(action)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Checks to see if the <code>UpdateTypeIdentifier</code> passed in is supported by both this table and the device's table
     * @param updateTypeId <code>UpdateTypeIdentifier</code> update type
     * @return boolean if it is supported
     */
    public boolean supportsFWUpdateType(UpdateTypeIdentifier updateTypeId){
        if (forceFullCompliance()) {
            return true;
        } else {
            // Same one-table rule as supportsJobProperty.
            if (this.mFeatureTable != null || this.mBaseFeatureTable.supportsUpdateType(updateTypeId)) {
                if (this.mFeatureTable == null || this.mFeatureTable.supportsUpdateType(updateTypeId)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Checks to see if the <code>UpdateTimingIdentifier</code> passed in is supported by both this table and the device's table
     * @param updateTimingId <code>UpdateTimingIdentifier</code> update timing
     * @return boolean if it is supported
     */
    public boolean supportsFWUpdateTiming(UpdateTimingIdentifier updateTimingId){
        if (forceFullCompliance()) {
            return true;
        } else {
            // Same one-table rule as supportsJobProperty.
            if (this.mFeatureTable != null || this.mBaseFeatureTable.supportsUpdateTiming(updateTimingId)) {
                if (this.mFeatureTable == null || this.mFeatureTable.supportsUpdateTiming(updateTimingId)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    public boolean supportsColorPalette(){
        if (forceFullCompliance()) {
            return true;
        } else {
            // Same one-table rule as supportsJobProperty.
            if (this.mFeatureTable != null || this.mBaseFeatureTable.supportsColorPalette()) {
                if (this.mFeatureTable == null || this.mFeatureTable.supportsColorPalette()) {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * gets the color palette of the top of the stack
     * @return <code>null</code> if the color palette is not supported otherwise returns the color palette
     */
    public List<String> getColorPalette(){
        List<String> colorPalette;
        // The palette comes from the same table that decided support, so a set negotiated table
        // supplies it even when the base has none; null means unsupported.
        if(this.supportsColorPalette()) {
            if(this.mFeatureTable!=null) {
                colorPalette = this.mFeatureTable.getColorPalette();
            } else {
                colorPalette = this.mBaseFeatureTable.getColorPalette();
            }
        } else {
            colorPalette = null;            
        }
        return colorPalette;
    }
    
    public List<String> getUXColorPalette() {
        List<String> colorPalette ;
        // Same table choice as getColorPalette; null when unsupported.
        if(this.supportsColorPalette()) {
            if(this.mFeatureTable!=null) {
                colorPalette = this.mFeatureTable.getColorPaletteUX();
            } else {
                colorPalette = this.mBaseFeatureTable.getColorPaletteUX();
            }
        } else {
            colorPalette = null;
        }
        return colorPalette;
    }
    
    /**
     * Unlike the supports checks, this intersects both tables, keeping base order. Example: base
     * [1,2,3], negotiated [2,3,5] gives [2,3]. A null or empty negotiated list leaves the base
     * list unfiltered; a null base list gives null whatever the negotiated table holds.
     */
    public Collection<Byte> getSupportedDatasets() {
        
        Collection<Byte> dataSets;
        
        if (mBaseFeatureTable.getMetricsDatabases() != null) {
            // Copied so removals below leave the base table's list untouched.
            dataSets = new ArrayList<Byte>(mBaseFeatureTable.getMetricsDatabases());
            
            if (mFeatureTable != null && mFeatureTable.getMetricsDatabases() != null
                    && mFeatureTable.getMetricsDatabases().size() != 0) {
                
                /*
                 * run through the features and make sure that they are supported
                 */
                ListIterator<Byte> listIterator = ((List<Byte>) dataSets).listIterator();
                // The cast holds because dataSets was just built as an ArrayList; removing through
                // the iterator avoids ConcurrentModificationException.
                while (listIterator.hasNext()) {
                    
                    Byte dataSet = listIterator.next();
                    
                    //check to see if it is supported 
                    if (!mFeatureTable.getMetricsDatabases().contains(dataSet)) {
                        //if it is not remove that dataset from the list;
                        listIterator.remove();
                    }
                }
            }
        } else {
            dataSets = null;
        }
        
        return dataSets;
    }
}
