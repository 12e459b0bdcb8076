package com.hp.lpp.message;

public abstract class RequestListener<ResponseType extends BaseMessage> implements MessageListener {
    
    @SuppressWarnings("unchecked")
    @Override
    public void onData(BaseMessage message) {
        // Because of erasure the cast here is unchecked; a mismatched message fails inside the
        // subclass's typed onResponse and lands in onError.
        try {
            this.onResponse((ResponseType) message);
        } catch(ClassCastException e) {
            // This would be the case if the message received didn't match the
            // message expected.
            this.onError(e);
        }       
    }
    
    public abstract void onResponse(ResponseType responseMessage);
}
