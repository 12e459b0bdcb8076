/*
 * Parses the response to a resource allocation request. deserializeMessage reads the base fields
 * and then one byte, which it maps to a Resources value. createConcreteResponse then gives a
 * resource-specific message: JOB_COLOR gets its own subclass and every other resource gives null.
 */
package com.hp.lpp.message;

import com.hp.lpp.exception.DeserializeParseException;
import com.hp.lpp.message.model.Resources;
import com.hp.lpp.util.HPLPPByteBuffer;

/**
 * Resource allocation message that is derived.
 * */
public class ResAllocResponseMessage extends BaseMessage {
    
    private Resources mResource;
    
    public ResAllocResponseMessage() {
        super(CommandCode.RES_ALLOC_RSP);
    }
    
    /**
     * Lets a resource-specific subclass start with its resource already set, without reading a
     * payload.
     */
    protected ResAllocResponseMessage(Resources resource){
        this();
        this.mResource = resource;
    }

    @Override
    public void deserializeMessage(HPLPPByteBuffer payload) throws DeserializeParseException {
        super.deserializeMessage(payload);
        
        this.mResource = Resources.valueOf(payload.readByte());
    }
    
    public Resources getResource(){
        return mResource;
    }
    
    public ResAllocResponseMessage createConcreteResponse(){
        
        // Switching on a null enum throws NullPointerException, so mResource must be set first, by
        // deserializeMessage or by the protected constructor.
        switch(mResource){
            case JOB_COLOR:
                return new ResAllocJobColorResponseMessage(this.mResource);

            default:{
                return null;
            }
        }
    }
}
