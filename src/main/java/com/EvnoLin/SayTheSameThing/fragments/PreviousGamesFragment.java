/*
 * Lists the user's completed games in pages and opens one when its row is tapped. Loaded games
 * live in a shared list in GameConstants. onResume shows that list if it already exists and
 * otherwise starts a PreviousGamesTask at offset 0. Scrolling to the last row requests the next
 * page, with the shared list's size as the offset, until a page comes back empty. The completion
 * callback reads the shared list, using the task result only to detect an empty page, and then
 * either shows an empty-games dialog or refreshes the adapter.
 */
package com.EvnoLin.SayTheSameThing.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.EvnoLin.SayTheSameThing.GameConstants;
import com.EvnoLin.SayTheSameThing.GameInfo;
import com.EvnoLin.SayTheSameThing.R;
import com.EvnoLin.SayTheSameThing.activities.GameScreenActivity;
import com.EvnoLin.SayTheSameThing.activities.HomeScreenActivity;
import com.EvnoLin.SayTheSameThing.adapters.PreviousGamesAdapter;
import com.EvnoLin.SayTheSameThing.tasks.PreviousGamesTask;
import com.EvnoLin.SayTheSameThing.tasks.SayTheSameThingTask;
import com.EvnoLin.SayTheSameThing.util.LogUtil;

import java.util.List;

public class PreviousGamesFragment extends ListFragment {

    private PreviousGamesTask mCompletedGamesTask;
    private ImageButton backButton = null;
    private ProgressBar progressBar;
	private ListView listView;
	/**
	 * Set once a page comes back null or empty; after that, scrolling requests nothing more for
	 * this fragment instance.
	 */
	private boolean atBottom = false;
	/**
	 * Size of the shared list when the last page was requested. A new request needs the list to
	 * have grown past it, so repeated scroll events at the bottom do not start the same load
	 * twice.
	 */
	private int lastOffset = 0;
    
	public PreviousGamesFragment(){}
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
 
    @Override
    public void onPause() {
        super.onPause();
    }
 
    @Override
    public void onResume() {
        super.onResume();
        // A fresh adapter is set on each resume and is filled from the shared list when that list
        // exists.
        PreviousGamesAdapter adapter = new PreviousGamesAdapter(getActivity());

        this.setListAdapter(adapter);
        List<GameInfo> previousGames = GameConstants.getInstance().getPreviousGames();
        if(previousGames != null) {
        	((PreviousGamesAdapter)getListAdapter()).setData(previousGames);
        	getListView().setVisibility(View.VISIBLE);
            // progressBar is assigned in onCreateView, which runs before onResume, so it is set
            // here.
            progressBar.setVisibility(View.GONE);  
        } else {
        	loadGames(0);
        }
    }
    
    private void loadGames(int offset) {
    	LogUtil.log("Loading games with offset: " + offset);
        // The callback reads the full set of games from the shared list; result is used only to
        // tell whether this page was empty.
        PreviousGamesTask pgt = new PreviousGamesTask(offset);
        pgt.setOnCompleteListener(new SayTheSameThingTask.OnCompleteListener<List<GameInfo>>() {

			public void onComplete(List<GameInfo> result) {
				LogUtil.log("onComplete!");
				// An empty shared list after a load means there are no completed games at all, so
				// a dialog says so and its OK button navigates up to the home screen.
				if(GameConstants.getInstance().getPreviousGames() == null || GameConstants.getInstance().getPreviousGames().size() == 0) {
					try {
						AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getActivity());
						dlgAlert.setTitle("Oops!");
		                dlgAlert.setMessage("You don't have any completed games!");
		                dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface arg0, int arg1) {
		                        arg0.dismiss();
		                		NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), HomeScreenActivity.class));
		                    }
		                });
		                dlgAlert.create().show();
					}catch(NullPointerException e) {
						e.printStackTrace();
					}
	            } else {
	            	// An empty page marks the end, but the list is still refreshed with what was
	            	// loaded so far.
	            	if(result == null || result.size() == 0) {
						atBottom = true;
	            	}
	            	((PreviousGamesAdapter)getListAdapter()).setData(GameConstants.getInstance().getPreviousGames());

	                ((PreviousGamesAdapter)getListAdapter()).notifyDataSetChanged();
	                // getListView throws IllegalStateException when the fragment has no content
	                // view, for example when a result arrives after the view is destroyed; the
	                // visibility change is then skipped.
	                try {
	                	getListView().setVisibility(View.VISIBLE);
		                progressBar.setVisibility(View.GONE);	
	                }catch(IllegalStateException e) {
	                	
	                }

	            }
			}
        });
        pgt.execute();
    }
 

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        RelativeLayout frame = (RelativeLayout) inflater.inflate(
                R.layout.fragment_previous_games, null);
        progressBar = (ProgressBar) frame.findViewById(R.id.progressBar);
        backButton = (ImageButton) frame.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
        		NavUtils.navigateUpTo(getActivity(), new Intent(getActivity(), HomeScreenActivity.class));
			}
		});
        
        ListView list = (ListView) frame.findViewById(android.R.id.list);
        View header = inflater.inflate(R.layout.previous_games_header, list, false);
        // The header counts in totalItemCount and takes position 0. It is not selectable, so a
        // tap on it opens no game.
        list.addHeaderView(header, null, false);
        
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Example: 20 loaded games plus the header make totalItemCount 21. When position
				// 20 is visible and lastOffset is 0, lastOffset becomes 20 and loadGames(20) runs.
				// Later bottom scroll events are skipped until the shared list grows past 20.
				if(view.getLastVisiblePosition() == totalItemCount-1 && !atBottom) {
					if(GameConstants.getInstance().getPreviousGames() != null 
							&& GameConstants.getInstance().getPreviousGames().size() > lastOffset) {
						lastOffset = GameConstants.getInstance().getPreviousGames().size();
						loadGames(GameConstants.getInstance().getPreviousGames().size());
					}
				}
			}
		});
        return frame;
    }
 
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row id supplied by the adapter is used as the game id.
        loadGame((int)id, true);
    }
    
    /**
     * Opens the game screen with the id as the string extra GID and the finished extra set to
     * true.
     */
    private void loadGame(int gameId, boolean finished) {
		Intent myIntent = new Intent(getActivity(), GameScreenActivity.class);
		myIntent.putExtra("GID", String.valueOf(gameId));
		myIntent.putExtra("finished", true);
		startActivity(myIntent);
    }


}
