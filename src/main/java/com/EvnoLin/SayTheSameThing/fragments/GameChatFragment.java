/*
 * Shows a game's chat thread and posts new messages for the hosting GameScreenActivity, which
 * getActivity() is cast to throughout. Sending cancels the activity's current task, starts a
 * PostChatTask, adds the text to the adapter as a submission item and clears the input. The task's
 * listener then hands the result to the activity, puts the text back on failure and restarts the
 * activity's updating. updateData pulls the chat list from the activity, creating the adapter on
 * first use and refilling it afterwards, and the chatUpdated flag links these two paths.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.EvnoLin.SayTheSameThing.ChatData;
import com.EvnoLin.SayTheSameThing.GameData;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.adapters.ChatScreenAdapter;
import com.EvnoLin.SayTheSameThing.tasks.PostChatTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.util.AnimUtil;
import com.EvnoLin.SayTheSameThing.util.LogUtil;
import com.EvnoLin.SayTheSameThing.views.GothamButton;

import java.util.List;

public class GameChatFragment extends Fragment {

   private List<ChatData> chatList = null;
   private ChatScreenAdapter chatAdapter;
   private ListView chatListView;

   private GothamButton sayItButton;
   private TextView chatText;
   private EditText chatEdit;
   private ImageButton backButton;
   private ImageButton homeButton;
   
   /**
    * Pixels per density-independent pixel, read in onCreate and used in onCreateView, which runs
    * later, to size the header.
    */
   private float mDensityScale;
   
   protected ProgressDialog progressDialog;
   /**
    * The last sent text, kept so a failed post can put it back in the input.
    */
   protected String mChatMessage;
   
   protected PostChatTask postChatTask;
   
   private LogUtil log = new LogUtil(GameChatFragment.class.getSimpleName());


	/**
	 * Runs when PostChatTask finishes; a null result means the post failed.
	 */
	protected SayTheSameThingTask.OnCompleteListener<GameData> postChatListener =
	         new SayTheSameThingTask.OnCompleteListener<GameData>() {
	
	   @Override
	   public void onComplete(GameData result) {
	      if (result != null)
	      {
	         chatUpdated = true;
	      }
	      else
	      {
	         AlertDialog.Builder dlgAlert = new AlertDialog.Builder(
	               getActivity());
	         dlgAlert.setTitle("Oops!");
	         dlgAlert
	               .setMessage("Could not post chat message! You may have reached the chat message limit!");
	         dlgAlert.setPositiveButton("OK",
	               new DialogInterface.OnClickListener() {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which)
	                  {
	                     dialog.dismiss();
	                  }
	               });
	         dlgAlert.create().show();
	         AnimUtil.showView(sayItButton);
	         chatEdit.setText(mChatMessage);
	         chatEdit.requestFocus();
	      }
	
	      // Hands the result to the activity, including a null one, only while attached.
	      // submissionComplete runs on both the success and the failure path.
	      if (getActivity() != null)
	         getGameActivity().setGames(result);
	
	      submissionComplete();
	   }
	};

   /**
    * Lets the keyboard's send or enter action post the message the same way the say-it button
    * does.
    */
   private TextView.OnEditorActionListener sendActionListener = new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
         
         boolean handled = false;
         
         log.d("onEditorAction");
         // Only key-down events send, so the matching key-up doesn't post twice. A null event
         // comes from the soft keyboard's action button and sends too.
         if(event == null || event.getAction() == KeyEvent.ACTION_DOWN)
         {
            log.d("send chat from keyboard");
            // The click listener never reads its view argument, so passing null is enough.
            sendChatListener.onClick(null);
            handled = true;
         }
         
         return handled;
      }
   };


	private View.OnClickListener sendChatListener = new View.OnClickListener() {
	
	   @Override
	   public void onClick(View v)
	   {
	      ((GameScreenActivity) getActivity()).cancelCurrentTask();
	
	      // Cleared before posting so that a successful post can set it again.
	      chatUpdated = false;
	      
	      postChatTask = new PostChatTask(chatEdit.getText().toString());
	      postChatTask.setOnCompleteListener(postChatListener);
	      postChatTask.execute();
	      // Read before the input is cleared below, so it holds the same text the task was given.
	      mChatMessage = chatEdit.getText().toString();
	      // The message shows in the list at once, before the server answers.
	      chatAdapter.addSubmissionItem(mChatMessage);
	      chatEdit.setText("");
	      hideKeyboard();
	   }
	};

   @Override
   public void onActivityCreated(Bundle savedInstanceState)
   {
      super.onActivityCreated(savedInstanceState);
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      // For example, a density of 2.0 makes the 28 dp header 56 pixels tall.
      mDensityScale = displayMetrics.density;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState)
   {
      
      LogUtil.log("GameChatFragment onCreateView");
      
      RelativeLayout layout = 
            (RelativeLayout) inflater.inflate(R.layout.game_screen_chat, null);
      
      chatListView = (ListView) layout.findViewById(R.id.chatList);
      
      // hide the list view during the initial render so it won't scroll from position 0 to bottom
      chatListView.setVisibility(View.INVISIBLE);
      
      // spacer header at the top of the list
      View header = new View(getActivity());
      // The spacer height is 28 dp converted to pixels; the int cast drops any fraction.
      AbsListView.LayoutParams layoutParams = 
            new AbsListView.LayoutParams(
                  AbsListView.LayoutParams.MATCH_PARENT,
                  (int)(28 * mDensityScale));
      header.setLayoutParams(layoutParams);
      chatListView.addHeaderView(header);
      chatListView.setHeaderDividersEnabled(false);
      
      homeButton = (ImageButton) layout.findViewById(R.id.chatHomeButton);
      backButton = (ImageButton) layout.findViewById(R.id.chatBackButton);
      sayItButton = (GothamButton) layout.findViewById(R.id.chatSayItButton);
      
      chatText = (TextView) layout.findViewById(R.id.chatText);
      Typeface gotham = Typeface.createFromAsset(getActivity().getAssets(), "GothamRnd-Bold.otf");
      chatText.setTypeface(gotham);
      
      chatEdit = (EditText) layout.findViewById(R.id.chatMessageEdit);
      
      // The button stays hidden until the input gains focus.
      sayItButton.setVisibility(View.GONE);
      
      chatEdit.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {           
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               // Gaining focus swaps the label for the button. Losing focus swaps them back only
               // when the input is blank, so text already typed can still be sent.
               if(hasFocus)
               {
                  chatText.setVisibility(View.GONE);
                  AnimUtil.showView(sayItButton);
               }
               else if(chatEdit.getText().toString().trim().equals(""))
               {
                  AnimUtil.showView(chatText);
                  AnimUtil.hideView(sayItButton);
               }
               
            }
         });
      
      // add listener to edittext
      chatEdit.setOnEditorActionListener(sendActionListener);
      
      backButton.setOnClickListener(new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			
 		    hideKeyboard();
 		    ((GameScreenActivity)getActivity()).hideChat();

		}

      });

      homeButton.setOnClickListener(new View.OnClickListener(){
    	  @Override
    	  public void onClick(View v) {
    		  // Leaves the game screen for HomeScreenActivity through up navigation.
    		  NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), HomeScreenActivity.class));
          }
      });
      
      sayItButton.setOnClickListener(sendChatListener);
      
      return layout;
   }

	@Override
	public void onPause()
	{
	   // Detaching the listener keeps a late result from touching the paused UI. The task itself
	   // is not cancelled here; onResume attaches the listener again.
	   if (postChatTask != null)
	      postChatTask.setOnCompleteListener(null);
	   super.onPause();
	}

   @Override
   public void onResume()
   {
      super.onResume();
      if (postChatTask != null)
         postChatTask.setOnCompleteListener(postChatListener);
   }

   @Override
   public void onStart()
   {
      super.onStart();
      // Refreshes the thread each time the fragment starts.
      updateData();
   }

	/**
	 * Set false by each send, and set true by a successful post or by updateData after it resets
	 * the input. It starts false, so the first updateData resets the input too.
	 */
	protected boolean chatUpdated;
	
	public void updateData()
	{
	   LogUtil.log("GameChatFragment updateData");
	   try {
	      
	      chatList = ((GameScreenActivity)getActivity()).getChatList();
	      
	   } catch (NullPointerException e) {
	      return; // activity no longer attached
	   }
	      
	   // While the flag is false, the input area is emptied and unfocused and the button is
	   // hidden.
	   if(!chatUpdated) {
	      sayItButton.setVisibility(View.GONE);
	      chatEdit.clearFocus();
	      chatEdit.clearComposingText();
	      chatEdit.setText("");
	      chatUpdated = true;
	   }
	   
	   if(chatAdapter == null) {
	      // Without a list, no adapter is made and the next updateData tries again.
	      if(chatList == null)
	         return;
	      
	      // The adapter is built from the activity's game data; here chatList only sets the scroll
	      // position.
	      chatAdapter = new ChatScreenAdapter(getActivity(), getGameActivity().getGameData());
	      chatListView.setAdapter(chatAdapter);
	      // scrolling to bottom view
	      chatListView.post(new Runnable() {
	         public void run()
	         {
	            // The spacer header takes position 0, so the last message is at chatList.size().
	            chatListView.setSelection(chatList.size());
	            AnimUtil.fadeInView(chatListView);
	         }
	      });
	   }
	   else
	   {
	      // Later refreshes refill the existing adapter with the new list.
	      chatAdapter.refill(chatList);
	   }
	}

   private void submissionComplete()
   {
      ((GameScreenActivity) getActivity()).startUpdating();
   }

   private void hideKeyboard()
   {
      InputMethodManager imm = 
            (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Flag 0 hides the keyboard however it was opened.
      imm.hideSoftInputFromWindow(chatEdit.getWindowToken(), 0);
   }
   
   /**
    * Returns null when the fragment is detached, as getActivity() does.
    */
   private GameScreenActivity getGameActivity() {
      return (GameScreenActivity) getActivity();
   }
}
