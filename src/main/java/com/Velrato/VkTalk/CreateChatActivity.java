/*
 * Screen that either creates a group chat or edits an existing one, chosen by the intent's "type"
 * extra. The member list lives in ChatUsersAdapter. Friends picked in ChooseFriendActivity come
 * back as a broadcast to the receiver, which calls addProfile. In create mode the Create button
 * sends MessagesCreateChat, optionally follows it with MessagesSend, and then opens DialogActivity
 * for the new chat. In edit mode the title change, adding and removing each send their API request
 * first and change the screen only from the callback, through runOnUiThread.
 */
package com.Velrato.VkTalk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Velrato.VkTalk.Helper.ImageDownloader;
import com.Velrato.VkTalk.Helper.ReceiverHelper;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.UI.ChooseFriend.ChooseFriendActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogActivity;
import com.Velrato.VkTalk.UI.Dialog.DialogPaginationListAdapter;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Method.MessagesAddChatUser;
import com.Velrato.VkTalk.VkApi.Method.MessagesCreateChat;
import com.Velrato.VkTalk.VkApi.Method.MessagesEditChat;
import com.Velrato.VkTalk.VkApi.Method.MessagesRemoveChatUser;
import com.Velrato.VkTalk.VkApi.Method.MessagesSend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CreateChatActivity extends Activity {
	private UserProfileParcelable userProfile;
	private ArrayList<UserProfileParcelable> userProfiles;
	private String activityType;
	public final static String CREATE_CHAT = "createChatKey";
	private EditText chatTitle;
	private TextView titleTextView;
	private EditText chatMessage;
	private ChatUsersAdapter chatUsersAdapter;
	private ListView usersListView;
	private String title;
	private String message;
	private String photo;
	private int chatId;
	public final static String EDIT_CHAT="editChat"; 


	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.create_chat_layout);
        ImageView close = (ImageView) findViewById(R.id.closeCreateChatActivity);
        close.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        Intent intent = getIntent();
        try{
        // Only create mode needs this profile, as the chat's first member; a failed read leaves it
        // null.
        userProfile = intent.getParcelableExtra("userProfile");}catch(Exception e){}
        // The intent must carry "type", since activityType.equals is called on it below.
        activityType=intent.getStringExtra("type");
        try{userProfiles=intent.getParcelableArrayListExtra("userProfiles");}catch(Exception e){}
        // Defaults to 0 when absent; edit requests send it as chat_id.
        try{chatId=intent.getIntExtra("chatId", 0);}catch(Exception e){}
		usersListView = (ListView) findViewById(R.id.contactsCreateChatListView);

        LayoutInflater inflater = getLayoutInflater();
        // The title field, the message field, the buttons and the add-user row sit in a footer, so
        // they scroll below the members; passing false takes the list's layout params without
        // attaching the footer twice.
        ViewGroup footer = (ViewGroup)inflater.inflate(R.layout.create_chat_footer, usersListView, false);
        usersListView.addFooterView(footer);
        
        chatTitle=(EditText)footer.findViewById(R.id.talkTitle);
        
        chatMessage=(EditText)footer.findViewById(R.id.talkMessage);
        
        Button createChat=(Button)footer.findViewById(R.id.createChat);
        if (activityType.equals(CREATE_CHAT)){
        	
        chatMessage.setVisibility(View.VISIBLE);
        createChat.setVisibility(View.VISIBLE);
        
        createChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Title, message and photo are kept in fields because the request callbacks read
				// them later.
				title=chatTitle.getText().toString();
				message=chatMessage.getText().toString();
				ArrayList<UserProfileParcelable> users=chatUsersAdapter.getList();
				int[] userIds=new int[users.size()];
				boolean createAutomaticaly=false;
				// With an empty title, one is built from first names, e.g. members Ann and Bob
				// give "Ann, Bob".
				if(title.equals("")||title==null){createAutomaticaly=true; title="";}
				photo="";
				for(int i=0; i<users.size();++i){	
					userIds[i]=users.get(i).uid;
					// Photo URLs are joined with "|", e.g. three members give "a|b|c" with no
					// trailing bar.
					photo+=users.get(i).photo;
					if(createAutomaticaly){
						title+=users.get(i).firstName;
						if(i<users.size()-1)title+=", ";
					};
					if (i<users.size()-1){photo+="|";}
					}
				// Ids are joined with commas and the trailing comma is removed, e.g. 5 and 7 give
				// "5,7," then "5,7"; the list is never empty here because it starts with one
				// member and the delete button refuses to remove the last one.
				StringBuilder b = new StringBuilder();
		  	    for (int uid : userIds) {
		  	        b.append(String.valueOf(uid)).append(",");
		  	    }	
		  	    b = b.deleteCharAt(b.length() - 1);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("uids", b.toString());
				params.put("title", title);
				MessagesCreateChat createChat = new MessagesCreateChat(params);
				createChat.setCallback(new MessagesCreateChat.Callback() {
					
					@Override
					public void success(final String response) {
						// The response is the new chat's id; with no message the dialog opens at
						// once, otherwise only after MessagesSend returns.
						if(message.equals("")||message==null){
							DialogPaginationListAdapter.list=null;
							Intent intent = new Intent(CreateChatActivity.this, DialogActivity.class);
							UserProfileParcelable user=new UserProfileParcelable();
							user.uid=Integer.decode(response);
							user.firstName=title;
							user.lastName="";
							user.online=0;
							user.photo=photo;
							// DialogActivity receives a one-element list holding a profile built
							// for the chat: uid is the chat id, firstName the title, photo the
							// joined URLs.
							intent.putExtra("userProfile", new ArrayList<UserProfileParcelable>(Arrays.asList(user)));
							CreateChatActivity.this.startActivity(intent);
							finish();
						}else{
						HashMap<String, String> params1 = new HashMap<String, String>();
						// The message goes to the new chat, using the create response as chat_id.
						params1.put("chat_id", response);
		    			params1.put("message", message);
		    			MessagesSend sendMessage = new MessagesSend(CreateChatActivity.this, params1);
		    			sendMessage.setCallback(new MessagesSend.Callback() {
		    				@Override
		    				public void success(String response1) {
		    					DialogPaginationListAdapter.list=null;
		    					Intent intent = new Intent(CreateChatActivity.this, DialogActivity.class);
		    					UserProfileParcelable user=new UserProfileParcelable();
		    					// Uses the outer create response, not response1, as the chat id.
		    					user.uid=Integer.decode(response);
		    					user.firstName=title;
		    					user.lastName="";
		    					user.online=0;
		    					user.photo=photo;
		    					intent.putExtra("userProfile", new ArrayList<UserProfileParcelable>(Arrays.asList(user)));
		    					CreateChatActivity.this.startActivity(intent);
		    					finish();
		    				}	

		    				@Override
		    				public void fail(int code, String errorMessage) {
		    					// The chat exists already, so its dialog opens all the same and
		    					// Create cannot make a second chat; the user is told the message
		    					// was not sent.
		    					CreateChatActivity.this.runOnUiThread(new Runnable() {
		    						@Override
		    						public void run() {
		    							Toast.makeText(CreateChatActivity.this, CreateChatActivity.this.getString(R.string.dialog_send_message_error), Toast.LENGTH_SHORT).show();
		    						}
		    					});
		    					// Passing null works because success reads the chat id from the
		    					// enclosing create response, not from its own argument.
		    					success(null);
		    				}

		    			});
		    			sendMessage.execAsync();
		    			
						}
					}	
					
					// A failed create leaves the screen open with its input, and no message is
					// shown.
					@Override
					public void fail(int code, String errorMessage) {
						
					}
				});
				createChat.execAsync();
			}
		});
    	}
      
        Button editTitle=(Button)footer.findViewById(R.id.editChatTitle);
        
        editTitle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String newTitle=chatTitle.getText().toString();
				// An empty title sends no request.
				if(newTitle.length()>0){
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("chat_id", String.valueOf(chatId));
				params.put("title", newTitle);
				MessagesEditChat editChat = new MessagesEditChat(CreateChatActivity.this, params);
				editChat.setCallback(new MessagesEditChat.Callback() {
					
					@Override
					public void success(String response) {
						CreateChatActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText(CreateChatActivity.this, CreateChatActivity.this.getString(R.string.create_chat_title_change_right), 2).show();
								// Flags the dialog list through SettingsService so that other
								// screens pick up the renamed chat.
								SettingsService.setDialogsListUpdatePending(true);
							}
						});
					}
					
					@Override
					public void fail(final int errorCode, String errorTitle) {
						CreateChatActivity.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Code 15 shows the rights-failure toast, code 0 flags the dialog
								// list as success does, and any other code shows nothing.
								if (errorCode==15) Toast.makeText(CreateChatActivity.this, CreateChatActivity.this.getString(R.string.create_chat_rights_fail), 2).show();	
								if (errorCode==0) {SettingsService.setDialogsListUpdatePending(true);}
							}
						});
						
					}
				});
				editChat.execAsync();}
				
			}
		});
        
        LinearLayout addUser=(LinearLayout)footer.findViewById(R.id.addUser);
        addUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The picker returns its choice as an ADD_CHAT_USER_BROADCAST, not as an activity
				// result.
				Intent in=new Intent(CreateChatActivity.this, ChooseFriendActivity.class);
				in.putExtra("type", ChooseFriendActivity.ADD_CHAT_USER);
				CreateChatActivity.this.startActivity(in);
			}
		});
        // The receiver is registered once, here, and stays registered while the picker is on top.
        IntentFilter iff = new IntentFilter();
		iff.addAction(ChooseFriendActivity.ADD_CHAT_USER_BROADCAST);
		registerAddChatUserReceiver(iff);
		titleTextView = (TextView) findViewById(R.id.titleCreateChatTextView);
		if (activityType.equals(CREATE_CHAT)){
		// Create mode starts with exactly one member; later changes rewrite this text through
		// updateTitle.
		titleTextView.setText("1"+getString(R.string.dialog_members));
		editTitle.setVisibility(View.GONE);
        ArrayList<UserProfileParcelable> profile=new ArrayList<UserProfileParcelable>();
        profile.add(userProfile);
		// The adapter is assigned to the field in the same step, so the receiver and the Create
		// button can reach it.
		usersListView.setAdapter(chatUsersAdapter = new ChatUsersAdapter(this, profile));}
		else if(activityType.equals(EDIT_CHAT)){
			createChat.setVisibility(View.GONE);
			editTitle.setVisibility(View.VISIBLE);
			ArrayList<UserProfileParcelable> profiles=new ArrayList<UserProfileParcelable>();
			// In edit mode the intent must carry "userProfiles"; addAll on a null list throws.
			profiles.addAll(userProfiles);
			usersListView.setAdapter(chatUsersAdapter = new ChatUsersAdapter(this, profiles));
			updateTitle();
		}
    }
	/**
	 * Each broadcast adds one picked profile through addProfile; it is ignored while no adapter
	 * exists, for example when the type is neither create nor edit.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			UserProfileParcelable profile=intent.getParcelableExtra("userProfile");
			if (chatUsersAdapter!=null)chatUsersAdapter.addProfile(profile);

		}

	};
	@Override
	protected void onResume(){
		super.onResume();
	}

	private void registerAddChatUserReceiver(IntentFilter iff){
		// From Android 13 the receiver is registered as not exported, before that behind the
		// app's signature permission, so only this app's broadcasts reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, iff, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, iff, ReceiverHelper.BROADCAST_PERMISSION, null);
		}
	}
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	@Override
	protected void onDestroy(){
		// Paired with the registration in onCreate; errors from unregistering, such as a receiver
		// that was never registered, are dropped.
		try{
			unregisterReceiver(receiver);}
			catch(Exception e){}
		super.onDestroy();
	}

	private void updateTitle(){
		// The member count is prefixed to the label, e.g. three members give "3" followed by the
		// members string.
		titleTextView.setText(chatUsersAdapter.getCount() + getString(R.string.dialog_members));
	}
	/**
	 * Keeps its own copy of the members it is given; getList exposes this live list to the Create
	 * button.
	 */
	private class ChatUsersAdapter extends BaseAdapter {
		private ArrayList<UserProfileParcelable> list = new ArrayList<UserProfileParcelable>();
		private final Context context;
		private final ImageDownloader imageDownloader;

		public ChatUsersAdapter(Context context, ArrayList<UserProfileParcelable> list) {
			this.context = context;
			imageDownloader = new ImageDownloader(this.context);
			imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
			this.list.addAll(list);

		}
		/**
		 * In edit mode the row is added only after the server accepts the new member; in create
		 * mode it is added at once. There is no duplicate check, so picking the same friend twice
		 * in create mode shows two rows.
		 */
		public void addProfile(final UserProfileParcelable profile){
			if (activityType.equals(EDIT_CHAT)){
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("chat_id", String.valueOf(chatId));
			params.put("uid", String.valueOf(profile.uid));
			MessagesAddChatUser addChatUser = new MessagesAddChatUser(CreateChatActivity.this, params);
			addChatUser.setCallback(new MessagesAddChatUser.Callback() {
				
				@Override
				public void success(String response) {
					CreateChatActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							list.add(profile);
							notifyDataSetChanged();
							updateTitle();
						}
					});
					
				}
				
				@Override
				public void fail(final int errorCode, String errorTitle) {
					
					CreateChatActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Same handling as for the title change: code 15 shows a toast, code 0
							// flags the dialog list.
							if (errorCode==15)Toast.makeText(context, CreateChatActivity.this.getString(R.string.create_chat_rights_fail), 2).show();
							if (errorCode==0) {SettingsService.setDialogsListUpdatePending(true);}
						}
					});
					
				}
			});
			addChatUser.execAsync();
			}else{
				list.add(profile);
				notifyDataSetChanged();
				updateTitle();
				}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int i) {
			return list.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The position doubles as the id, so ids shift when rows are removed.
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {

			View rowView = convertView;

			String name = list.get(position).firstName;
			String lastName=list.get(position).lastName;
			final ViewHolder holder;
			// Listeners and the holder are created only for a new row; a recycled row gets its
			// holder back from the view tag.
			if (convertView == null) {

				rowView = LayoutInflater.from(context).inflate(R.layout.create_chat_item_user, null);
				holder = new ViewHolder();
				// Click listeners read the row's current position from its holder, which getView
				// updates each time the row is shown, also for a recycled row.
				rowView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						try{
						Intent intent = new Intent(CreateChatActivity.this, UserActivity.class);
						// Errors such as a stale position are swallowed, so the tap just does
						// nothing.
						intent.putExtra("userProfile", list.get(holder.position));
						intent.putExtra("type", UserActivity.FROM_DIALOG_TYPE);
						CreateChatActivity.this.startActivity(intent);}catch(Exception e){}
	
					}
				});

				holder.name = (TextView) rowView.findViewById(R.id.friend_name);
				holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
				holder.online = (ImageView) rowView.findViewById(R.id.online);
				
				holder.delete =(ImageButton) rowView.findViewById(R.id.deleteUser);
				holder.delete.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The member shown in the row when it is tapped.
						final UserProfileParcelable member = list.get(holder.position);
						// The last member cannot be removed; instead the user is asked whether to
						// leave, and the positive answer closes the screen while the negative one
						// keeps it open.
						if(list.size()<2){
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CreateChatActivity.this);
					 
								alertDialogBuilder
									.setMessage(CreateChatActivity.this.getString(R.string.create_chat_exit_question))
									.setCancelable(true)
									.setPositiveButton(CreateChatActivity.this.getString(R.string.create_chat_exit_finish_answer),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											CreateChatActivity.this.finish();
										}
									  })
									.setNegativeButton(CreateChatActivity.this.getString(R.string.create_chat_exit_continue_answer),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									});

									AlertDialog alertDialog = alertDialogBuilder.create();
					 
									alertDialog.show();
						}
						else if (activityType.equals(EDIT_CHAT)){
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("chat_id", String.valueOf(chatId));
							// Sends the uid of the member captured at tap time, so a later shift
							// in the list cannot change who is removed.
							params.put("uid", String.valueOf(member.uid));
							MessagesRemoveChatUser removeChatUser = new MessagesRemoveChatUser(CreateChatActivity.this, params);
							removeChatUser.setCallback(new MessagesRemoveChatUser.Callback() {
								
								@Override
								public void success(String response) {
									CreateChatActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Removes the tapped member after the request returns,
											// wherever the list has shifted it meanwhile.
											list.remove(member);
											notifyDataSetChanged();
											updateTitle();	
										}
									});
									
								}
								
								@Override
								public void fail(final int errorCode, String errorTitle) {
									CreateChatActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											// Same handling as for the other edit requests: code
											// 15 shows a toast, code 0 flags the dialog list.
											if (errorCode==15) Toast.makeText(CreateChatActivity.this, CreateChatActivity.this.getString(R.string.create_chat_rights_fail), 2).show();
											if (errorCode==0) {SettingsService.setDialogsListUpdatePending(true);}
										}
									});
									
								}
							});
							removeChatUser.execAsync();
						}else{
							// Create mode removes the member locally, with no request.
							list.remove(member);
							notifyDataSetChanged();
							updateTitle();
						}
					}
				});
				rowView.setTag(holder);
			} else {

				holder = (ViewHolder) rowView.getTag();
			}
			// Set on every call so that listeners on recycled rows act on the member the row now
			// shows.
			holder.position = position;
			holder.name.setText(name+" "+lastName);
			
			// A failure in the online indicator or the avatar download is swallowed, and the row
			// is still returned with its name set.
			try {
				if (list.get(position).online == 1)
					holder.online.setVisibility(View.VISIBLE);
				else
					holder.online.setVisibility(View.INVISIBLE);
				String url = list.get(position).photo;

						imageDownloader.download(url, holder.avatar);
			} catch (Exception e) {
			}
			
			
			return rowView;
		}

		class ViewHolder {
			TextView name;
			ImageView avatar;
			ImageView online;
			ImageButton delete;
			int position;

		}
		
		/**
		 * Returns the live list, not a copy, so the Create button reads exactly what is on screen.
		 */
		public ArrayList<UserProfileParcelable> getList() {
    		return list;
    	}
	}


	
}
