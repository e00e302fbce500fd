package sas.com.dfESP.api.pubsub;

/**
*
* clientGDStatus enum callback status type
* 
* Guaranteed Delivery acknowledge type for callback.
*/
public enum clientGDStatus {
		///  Pubilsher is ready to send events
		esp_GD_READY,      
		///  GD events ack type OK
		esp_GD_ACK,
		/// GD events ack type fail
		esp_GD_NACK
	}
