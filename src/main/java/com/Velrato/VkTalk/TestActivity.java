/*
 * Empty activity that only runs the base onCreate and sets no layout.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.os.Bundle;

public class TestActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

}
