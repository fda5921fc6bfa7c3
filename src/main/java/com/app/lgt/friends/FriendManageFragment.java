/*
 * Shows the user's friend names in a list and lets them run friend and invite actions on it, with
 * all loading and server calls going through the activity-scoped FriendViewModel. The view model's
 * friend status (0, 1 or 2) picks which list is loaded and what a tap on an item does; the header
 * text mirrors that status. The adapter shares this fragment's friendArrayList and the view
 * model's selection SparseBooleanArray, so both are changed in place and then the adapter is
 * notified. Click handlers start view-model requests and show the progress bar; the LiveData
 * observers registered in onViewCreated rebuild the list, open or report QR results and hide the
 * bar again.
 */
package com.app.lgt.friends;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.Commons;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import static android.app.Activity.RESULT_OK;
import static com.app.LiveGPSTracker.app.Commons.enterReveal;
import static com.app.LiveGPSTracker.app.Commons.exitReveal;
import static com.lib.customtools.CustomTools.ShowToast;
import static com.lib.customtools.CustomTools.haveNetworkConnection;

public class FriendManageFragment extends Fragment {

    /**
     * Runtime class name, passed as the log tag to every haveNetworkConnection call.
     */
    private final String Tag = getClass().getName();

    private ImageButton addButton;
    private ImageButton delButton;
    private CardView searchCard;
    private RelativeLayout groupButton;
    private TextView noDataText;
    private RecyclerView recyclerView;
    /**
     * Built once per view over friendArrayList and the view model's selection array, so it renders
     * whatever those two hold at the time of each notify call.
     */
    private FriendManageAdapter adapter;
    private TextView myFriendText;
    private View mView;
    private ArrayList<Friend> friendArrayList;
    private ProgressBar progressBar;
    /**
     * Request code that lets onActivityResult tell a return from SearchFriendsActivity apart from
     * a QR scan.
     */
    private static final int REQUEST_SEARCH_FRIEND = 1000;
    private SharedPreferences preferences;
    private RelativeLayout searchButton;
    private RelativeLayout scanButton;
    private RelativeLayout qrButton;
    /**
     * Request code for the QrCodeScannerActivity result, parsed in onActivityResult.
     */
    private static final int QR_SCANNER_REQUEST = 1010;
    /**
     * Scoped to the activity, so the friend status, selection and LiveData values outlive this
     * fragment's view and are seen again when the view is rebuilt.
     */
    private FriendViewModel friendViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Commons.initLocale(requireContext());
        mView = inflater.inflate(R.layout.friend_manage_fragment_layout, container, false);
        friendViewModel = new ViewModelProvider(requireActivity()).get(FriendViewModel.class);
        preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        addButton = mView.findViewById(R.id.add_button);
        delButton = mView.findViewById(R.id.del_button);
        groupButton = mView.findViewById(R.id.group_layout);
        noDataText = mView.findViewById(R.id.nodata_text);
        recyclerView = mView.findViewById(R.id.friend_recycle);
        myFriendText = mView.findViewById(R.id.my_friend);
        progressBar = mView.findViewById(R.id.progress);
        searchCard = mView.findViewById(R.id.search_card);
        searchButton = mView.findViewById(R.id.search_button);
        scanButton = mView.findViewById(R.id.scan_button);
        qrButton = mView.findViewById(R.id.qr_button);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        friendArrayList = new ArrayList<>();
        // The adapter receives the very list instance that later code clears and refills, so the
        // list must never be replaced, only mutated, or the adapter would keep showing the old
        // one.
        adapter = new FriendManageAdapter(requireActivity(), friendArrayList, friendViewModel.getSelectedFriends().getValue());
        recyclerView.setAdapter(adapter);
        // A tap acts on the item only while nothing is selected; once a long press has started a
        // selection, taps toggle selection instead.
        adapter.setOnItemClickListener((v, position) -> {
            // A position reported while an item is being removed is ignored.
            if (position != RecyclerView.NO_POSITION) {
                SparseBooleanArray data = friendViewModel.getSelectedFriends().getValue();
                if (data == null || data.size() == 0) {
                    // With status 0 and an empty selection a tap does nothing; status 2 offers to
                    // cancel the invite, status 1 to accept or decline it.
                    if (friendViewModel.getFriendStatus() != 0) {
                        if (friendViewModel.getFriendStatus() == 2) {
                            new MaterialAlertDialogBuilder(requireActivity())
                                    .setMessage(R.string.cancel_friend_invite_message)
                                    .setPositiveButton(com.lgt.updater.R.string.yes, (dialog, which) -> {
                                        if (haveNetworkConnection(requireActivity(), Tag)) {
                                            progressBar.setVisibility(View.VISIBLE);
                                            friendViewModel.cancelFriendInvite(friendArrayList.get(position).getName());
                                        } else {
                                            ShowToast(requireContext(), getString(R.string.cancel_invite_not_valid));
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        } else if (friendViewModel.getFriendStatus() == 1) {
                            new MaterialAlertDialogBuilder(requireActivity())
                                    .setMessage(getString(R.string.add_friend_invite_message, friendArrayList.get(position).getName()))
                                    .setPositiveButton(com.lgt.updater.R.string.yes, (dialog, which) -> {
                                        if (haveNetworkConnection(requireActivity(), Tag)) {
                                            progressBar.setVisibility(View.VISIBLE);
                                            // The second argument carries the answer: 1 when the
                                            // user confirms, 0 from the negative button below,
                                            // while the neutral button closes the dialog without a
                                            // call.
                                            friendViewModel.confirmFriend(friendArrayList.get(position).getName(), 1);
                                        } else {
                                            ShowToast(requireContext(), getString(R.string.cancel_invite_not_valid));
                                        }
                                    })
                                    .setNegativeButton(R.string.no, (dialog, which) -> {
                                        if (haveNetworkConnection(requireActivity(), Tag)) {
                                            progressBar.setVisibility(View.VISIBLE);
                                            friendViewModel.confirmFriend(friendArrayList.get(position).getName(), 0);
                                        } else {
                                            ShowToast(requireContext(), getString(R.string.cancel_invite_not_valid));
                                        }
                                    })
                                    .setNeutralButton(com.lgt.updater.R.string.cancel, null)
                                    .show();
                        }
                    }
                } else {
                    // Toggles the tapped position: a selection of {2} becomes {2, 5} after tapping
                    // item 5 and then {5} after tapping item 2; deleting the last key leaves size
                    // 0, so the next tap acts on an item again.
                    if (data.get(position)) {
                        data.delete(position);
                    } else {
                        data.append(position, true);
                    }
                    // Only this row is redrawn, so the adapter can show its new selected state.
                    adapter.notifyItemChanged(position);
                }
            }
        });
        // A long press toggles selection the same way as a tap in selection mode, and it is the
        // only way to start a selection from an empty one.
        adapter.setOnItemLongClickListener((v, position) -> {
            if (position != RecyclerView.NO_POSITION) {
                SparseBooleanArray data = friendViewModel.getSelectedFriends().getValue();
                if (data.get(position)) {
                    data.delete(position);
                } else {
                    data.append(position, true);
                }
                adapter.notifyItemChanged(position);

            }
        });
        // Per-row overflow menu with a single Delete entry, id 0, that asks for confirmation
        // before deleting that one friend by name.
        adapter.setOnMoreButtonClickListener((v, position) -> {
            if (position != RecyclerView.NO_POSITION) {
                PopupMenu popupMenu = new PopupMenu(requireContext(), v);
                MenuItem item = popupMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.delete));
                Commons.setPopupImage(requireContext(), item, R.drawable.ic_delete_black_24dp, getResources().getColor(R.color.colorPrimaryGreen));
                Commons.showPopupWithIcons(popupMenu);
                popupMenu.setOnMenuItemClickListener(item1 -> {
                    if (item1.getItemId() == 0) {
                        new MaterialAlertDialogBuilder(requireActivity())
                                .setTitle(com.lgt.updater.R.string.warning_title)
                                .setMessage(getString(R.string.del_friend_invite_message, friendArrayList.get(position).getName()))
                                .setPositiveButton(com.lgt.updater.R.string.yes, (dialog, which) -> {
                                    if (haveNetworkConnection(requireActivity(), Tag)) {
                                        progressBar.setVisibility(View.VISIBLE);
                                        friendViewModel.deleteFriend(friendArrayList.get(position).getName());
                                    } else {
                                        ShowToast(requireContext(), getString(R.string.del_friend_not_valid));
                                    }
                                })
                                .setNegativeButton(R.string.no, null)
                                .show();

                    }
                    // The click is reported as handled for every menu item.
                    return true;
                });
            }
        });

        // Menu item ids pick the list: item 0 requests status 0, item 1 requests status 2 and item
        // 2 requests status 1, matching the header texts set by the switch below.
        groupButton.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(requireContext(), v);
            popupMenu.getMenu().add(Menu.NONE, 0, Menu.NONE, getString(R.string.friend_popup));
            popupMenu.getMenu().add(Menu.NONE, 1, Menu.NONE, getString(R.string.send_friend_popup));
            popupMenu.getMenu().add(Menu.NONE, 2, Menu.NONE, getString(R.string.get_friend_popup));
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(menuItem -> {
                // Picking any entry while both stored login and password are empty only shows the
                // demo alert; nothing is loaded.
                if (preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                    ShowToast(requireContext(), getString(R.string.demo_alert_message));
                } else {
                    if (menuItem.getItemId() == 0) {
                        if (haveNetworkConnection(requireContext(), Tag)) {
                            // Choosing the mode the header already shows does nothing, so the
                            // current list is not reloaded needlessly.
                            if (!myFriendText.getText().toString().equals(getString(R.string.friend_popup))) {
                                // The list and the selection are cleared before loading because
                                // selection keys are positions; left in place they would mark rows
                                // of the newly loaded list.
                                friendArrayList.clear();
                                if (friendViewModel.getSelectedFriends().getValue() != null) {
                                    friendViewModel.getSelectedFriends().getValue().clear();
                                }
                                progressBar.setVisibility(View.VISIBLE);
                                friendViewModel.getFriends(0);
                                myFriendText.setText(R.string.friend_popup);
                            }
                        } else {
                            ShowToast(requireContext(), getString(R.string.friend_laod_no_connection));
                        }
                    }
                    if (menuItem.getItemId() == 1) {
                        if (haveNetworkConnection(requireContext(), Tag)) {
                            if (!myFriendText.getText().toString().equals(getString(R.string.send_friend_popup))) {
                                friendArrayList.clear();
                                if (friendViewModel.getSelectedFriends().getValue() != null) {
                                    friendViewModel.getSelectedFriends().getValue().clear();
                                }
                                progressBar.setVisibility(View.VISIBLE);
                                friendViewModel.getFriends(2);
                                myFriendText.setText(R.string.send_friend_popup);
                            }
                        } else {
                            ShowToast(requireContext(), getString(R.string.friend_laod_no_connection));
                        }
                    }
                    if (menuItem.getItemId() == 2) {
                        if (haveNetworkConnection(requireContext(), Tag)) {
                            if (!myFriendText.getText().toString().equals(getString(R.string.get_friend_popup))) {
                                friendArrayList.clear();
                                if (friendViewModel.getSelectedFriends().getValue() != null) {
                                    friendViewModel.getSelectedFriends().getValue().clear();
                                }
                                progressBar.setVisibility(View.VISIBLE);
                                friendViewModel.getFriends(1);
                                myFriendText.setText(R.string.get_friend_popup);
                            }
                        } else {
                            ShowToast(requireContext(), getString(R.string.friend_laod_no_connection));
                        }
                    }
                    // Runs after any menu pick without the demo alert, even when no reload
                    // happened, and passes the status read after the request call; with a cleared
                    // list the view goes empty until the list observer refills it.
                    adapter.setFriendStatus(friendViewModel.getFriendStatus());
                    adapter.notifyDataSetChanged();

                }

                return true;
            });
        });

        // Sets the header from the status kept in the view model, so a rebuilt view shows the same
        // mode as before.
        adapter.setFriendStatus(friendViewModel.getFriendStatus());
        switch (friendViewModel.getFriendStatus()) {
            case 0:
                myFriendText.setText(R.string.friend_popup);
                break;
            case 1:
                myFriendText.setText(R.string.get_friend_popup);
                break;
            case 2:
                myFriendText.setText(R.string.send_friend_popup);
                break;
        }

        delButton.setOnClickListener(v -> {
            if (preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                ShowToast(requireContext(), getString(R.string.demo_alert_message));
            } else {
                SparseBooleanArray array = friendViewModel.getSelectedFriends().getValue();
                // The snackbar appears only for an existing, empty selection; anything else goes
                // on to the confirmation dialog.
                if (array != null && array.size() == 0) {
                    Snackbar snackbar = Snackbar.make(mView.findViewById(R.id.tools), getString(R.string.delete_no_select), Snackbar.LENGTH_LONG);
                    snackbar.show();
                } else {
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(com.lgt.updater.R.string.warning_title)
                            .setMessage(R.string.delete_all_friends)
                            .setPositiveButton(com.lgt.updater.R.string.yes, (dialog, which) -> {
                                if (haveNetworkConnection(requireActivity(), Tag)) {
                                    if (array != null) {
                                        ArrayList<String> selectedInvite = new ArrayList<>();
                                        // Selection keys are indexes into friendArrayList, so with
                                        // selection {0, 3} over five friends the names at
                                        // positions 0 and 3 are collected.
                                        for (int i = 0; i < friendArrayList.size(); i++) {
                                            Friend model = friendArrayList.get(i);
                                            if (array.get(i)) {
                                                selectedInvite.add(model.getName());
                                            }
                                        }
                                        progressBar.setVisibility(View.VISIBLE);
                                        friendViewModel.deleteFriends(selectedInvite);
                                        // The selection is cleared right after the delete request,
                                        // so the next tap acts on an item again.
                                        array.clear();
                                    }
                                } else {
                                    ShowToast(requireActivity(), getString(R.string.del_friend_not_valid));
                                }
                            })
                            .setNegativeButton(R.string.no, (dialog, which) -> {
                                // Declining also drops the selection and redraws every row so the
                                // marks disappear.
                                if (array != null) {
                                    array.clear();
                                }
                                adapter.setFriendStatus(friendViewModel.getFriendStatus());
                                adapter.notifyDataSetChanged();
                            })
                            .show();
                }
            }
        });

        addButton.setOnClickListener(v -> {
            if (preferences.getString("pref_lgt_login", "").equals("") && preferences.getString("pref_lgt_passwd", "").equals("")) {
                ShowToast(requireContext(), getString(R.string.demo_alert_message));
            } else {
                // The search card is revealed only when hidden; onBackPressed hides it again.
                if (searchCard.getVisibility() != View.VISIBLE) {
                    enterReveal(searchCard, 0, 0);
                }
            }
        });

        // Starts the search screen for a result; a RESULT_OK return reloads the list in
        // onActivityResult.
        searchButton.setOnClickListener(v -> {
            Intent intent = new Intent(requireContext(), SearchFriendsActivity.class);
            startActivityForResult(intent, REQUEST_SEARCH_FRIEND);
        });

        // Requests this user's invite code; the getQrCode observer opens QrActivity once the code
        // arrives.
        qrButton.setOnClickListener(v -> {
            if (haveNetworkConnection(requireContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                friendViewModel.getInviteQr();
            } else {
                ShowToast(requireContext(), getString(R.string.no_internet));
            }
        });

        scanButton.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), QrCodeScannerActivity.class);
            startActivityForResult(intent, QR_SCANNER_REQUEST);
        });

        return mView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful search reloads the list with the no-argument getFriends, which in this
        // class is also used for the initial load and the retry.
        if (requestCode == REQUEST_SEARCH_FRIEND && resultCode == RESULT_OK) {
            if (haveNetworkConnection(requireContext(), Tag)) {
                progressBar.setVisibility(View.VISIBLE);
                friendViewModel.getFriends();
            }
        }
        if (requestCode == QR_SCANNER_REQUEST && resultCode == RESULT_OK) {
            String result = data.getStringExtra("result");
            // Any non-empty result without the invite marker, and an empty result, both show the
            // same QR error toast.
            if (result.length() > 0) {
                // Expected payload: invite_md_<login>_<code>
                if (result.contains("invite_md_")) {
                    // Every occurrence of the marker is removed before splitting, so
                    // "invite_md_user1_42" becomes "user1_42" and splits into ["user1", "42"].
                    result = result.replace("invite_md_", "");
                    String[] splt = result.split("_");
                    // Exactly two non-empty parts are required; a login containing an underscore
                    // yields three parts, and then no dialog or toast is shown at all.
                    if (splt != null && splt.length == 2 && splt[0].length() != 0 && splt[1].length() != 0) {
                        // Scanning one's own code, where the first part equals the stored login,
                        // shows an error instead of the invite dialog.
                        if (!splt[0].equals(preferences.getString("pref_lgt_login", ""))) {
                            new MaterialAlertDialogBuilder(requireActivity())
                                    .setTitle(R.string.add_friend_title)
                                    .setMessage(getString(R.string.add_qr_friend_message, splt[0]))
                                    .setPositiveButton(com.lgt.updater.R.string.yes, (dialog, which) -> {
                                        if (haveNetworkConnection(requireContext(), Tag)) {
                                            friendViewModel.sendQrInvite(splt[0], splt[1]);
                                        } else {
                                            ShowToast(requireContext(), getString(R.string.no_internet));
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null)
                                    .show();
                        } else {
                            new MaterialAlertDialogBuilder(requireActivity())
                                    .setTitle(R.string.error)
                                    .setIcon(com.lgt.updater.R.drawable.ic_warning_dialog_material)
                                    .setMessage(R.string.equal_friend_error)
                                    .setPositiveButton(R.string.close, null)
                                    .show();
                        }

                    }
                } else {
                    ShowToast(requireContext(), getString(R.string.add_link_qr_error));
                }
            } else {
                ShowToast(requireContext(), getString(R.string.add_link_qr_error));
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observers use the view lifecycle owner, so they are removed with the view and registered
        // again for each new view.
        friendViewModel.getQrCode().observe(getViewLifecycleOwner(), qrModel -> {
            if (qrModel != null) {
                // Only result 1000 with a non-empty code opens the QR screen, using the same
                // invite_md_ layout that the scanner branch in onActivityResult parses.
                if (qrModel.getResult() == 1000) {
                    if (qrModel.getCode().length() != 0) {
                        Intent intent = new Intent(getActivity(), QrActivity.class);
                        intent.putExtra("link", "invite_md_" + preferences.getString("pref_lgt_login", "") + "_" + qrModel.getCode());
                        startActivity(intent);
                        // Resetting the value to null stops LiveData from redelivering the same
                        // code, and reopening QrActivity, when a rebuilt view observes again.
                        friendViewModel.getQrCode().setValue(null);
                    }
                }
            }
            // The bar is hidden on every emission, including the null set just above and failed
            // results.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });

        friendViewModel.getQrInviteResult().observe(getViewLifecycleOwner(), integer -> {
            if (integer != null) {
                // Result 1000 is left as is with no message; any other value shows the error
                // dialog and is reset to null so it is not shown again.
                if (integer != 1000) {
                    new MaterialAlertDialogBuilder(requireActivity())
                            .setTitle(R.string.error)
                            .setIcon(com.lgt.updater.R.drawable.ic_warning_dialog_material)
                            .setMessage(R.string.qr_invite_error)
                            .setPositiveButton(R.string.close, null)
                            .show();
                    friendViewModel.getQrInviteResult().setValue(null);
                }
            }
        });

        // This observer only shows the bar; it is hidden by the QR and friend-list observers.
        friendViewModel.getProgress().observe(getViewLifecycleOwner(), aBoolean -> {
            if (aBoolean) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

        friendViewModel.getFriendsList().observe(getViewLifecycleOwner(), friendModels -> {
            // A request result of -1 shows the retry dialog instead of touching the list, so the
            // previous rows stay on screen.
            if (friendViewModel.getFriendRequestResult() == -1) {
                new MaterialAlertDialogBuilder(requireActivity())
                        .setTitle(R.string.error)
                        .setIcon(com.lgt.updater.R.drawable.ic_warning_dialog_material)
                        .setMessage(R.string.friend_laod_no_connection)
                        .setPositiveButton(R.string.repeat_now, (dialog, which) -> {
                            if (haveNetworkConnection(requireActivity(), Tag)) {
                                friendViewModel.getFriends();
                            }
                        })
                        .setNegativeButton(com.lgt.updater.R.string.cancel, null)
                        .show();
            } else {
                // The list is rebuilt in place from the names, each wrapped as an unselected
                // Friend, keeping the instance the adapter holds.
                if (friendModels != null) {
                    friendArrayList.clear();
                    for (String item : friendModels) {
                        friendArrayList.add(new Friend(item, false));
                    }
                    adapter.setFriendStatus(friendViewModel.getFriendStatus());
                    adapter.notifyDataSetChanged();
                }
                // The empty-state text follows the current list even when the emission was null
                // and the list was left untouched.
                if (friendArrayList.size() != 0) {
                    noDataText.setVisibility(View.GONE);
                } else {
                    noDataText.setVisibility(View.VISIBLE);
                }
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Every view creation requests the list that the header shows, the view model's status
        // (0, the plain friend list, at first), when a network is available.
        if (haveNetworkConnection(requireContext(), Tag)) {
            friendViewModel.getFriends();
        }
    }

    /**
     * Returns true when the back press was used to hide the visible search card, and false when
     * nothing was hidden.
     */
    public boolean onBackPressed() {
        if (searchCard.getVisibility() == View.VISIBLE) {
            exitReveal(searchCard, 0, 0);
            return true;
        }
        return false;
    }
}
