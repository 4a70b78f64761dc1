/*
 * Registers with a MessageSender and maps message IDs to partytrack Track calls: 9 starts tracking
 * with the app ID and key from resources, 0 sends the tutorial-finished event, and 3 reports one
 * payment built from the item map.
 */
package jp.co.obraria.appli.android.sgk;

import android.content.Context;

import it.partytrack.sdk.Track;

import java.util.Map;

import jp.co.obraria.android.lib.social.Consts;
import jp.co.obraria.android.lib.social.MessageHandler;
import jp.co.obraria.android.lib.social.MessageSender;

public class PartyHandler implements MessageHandler {
	
	public PartyHandler(MessageSender ms) {
		ms.registerHandler(this);
	}
	
	@Override
	public void handleMessage(Context c, int MessageId, Map<String, String> itemMap) {
		// Any other message ID is ignored.
		switch (MessageId) {
		case 0:
			{
				int PARTY_TUTORIAL_OVER_EVENT_ID = c.getResources().getInteger(R.integer.PARTY_TUTORIAL_OVER_EVENT_ID);
				Track.event(PARTY_TUTORIAL_OVER_EVENT_ID);
			}
			break;
		case 3:
			{
              // Missing keys give price "0" and an empty sku and currency. After the strip,
              // "¥1,200" becomes "1200"; Float.valueOf throws NumberFormatException when what
              // remains is empty or holds '|'.
              String itemPrice = "0";
              if(itemMap.containsKey("price")) {
              	// Strip everything except digits, dots and '|'
              	itemPrice = itemMap.get("price").replaceAll("[^0-9|.]", "");
              }
              String sku = "";
              if(itemMap.containsKey("sku")) {
               	sku = itemMap.get("sku");
              }
              String currencyCode = "";
              if(itemMap.containsKey("currency_code")) {
             	currencyCode = itemMap.get("currency_code");
              }
              Track.payment(sku, Float.valueOf(itemPrice), currencyCode, 1);
			}
			break;
		case 9:
			{
                // Debug mode is set before start, so it applies from the first tracked event.
                Track.setDebugMode(Consts.isDebugable());
                int partyId =c.getResources().getInteger(R.integer.PARTY_APPID);
                String partyKey = c.getResources().getString(R.string.PARTY_APPKEY);
                Track.start(c.getApplicationContext() ,partyId, partyKey);
			}
			break;
		}
	}
}
