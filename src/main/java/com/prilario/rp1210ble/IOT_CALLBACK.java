package com.prilario.rp1210ble;

//The IOT_CALLBACK interface is used to receive events from the lower layers of the IOT stack
public interface IOT_CALLBACK
{
    //Callback to receive events from the lower layers
    void callback(Indication indication, Logger_Result callback_result, Object data);

    /**
     * Do-nothing base, so a subclass overrides callback alone and may call super without effect.
     */
    class Null implements IOT_CALLBACK
    {
        public void callback
                (
                        Indication indication,
                        Logger_Result callback_result,
                        Object data
                )
        {
            /* Null implementation */
        }

    }
}
