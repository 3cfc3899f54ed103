/*
 * Shows the litealert layout with two buttons: OK closes the screen, and the other opens the
 * platform app store's search for another package.
 */
package com.tellelia.mobilefax;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LiteAlert extends Activity {
    
	Button BtnMarket;
	Button BtnOK;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.litealert);
        
        BtnMarket = (Button) findViewById(R.id.btnmarket);
        BtnOK = (Button) findViewById(R.id.btnok);
        
        BtnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        BtnMarket.setOnClickListener(new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				// When no app handles market: links, startActivity throws, and the error is only
 				// printed.
 				try {
 					String MARKET_URI = "market://search?q=pname:com.tellelia.mobilefax2";
 					
 					Uri marketUri = Uri.parse(MARKET_URI);
 					Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri ); 
 					startActivity(marketIntent);
 				} catch (Exception e) {
 					e.printStackTrace();
 				}
 			}
 		});
    }
}
