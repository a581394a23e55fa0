/*
 * Builds a search screen with a text field, a clear button, a search button and a grid of keyword
 * hints. When the view is created, message 1 to SearchHandler starts KeysTask, which posts to
 * WebService.KEYS_URL in the background. A reply whose ret is "10000" replaces the eight built-in
 * hints with the comma-separated keys. Tapping a hint sends message 0, which appends that hint to
 * the field, and the search button hides the keyboard and hands the field text to a host activity
 * that implements IFragment.
 */
package com.cybetor.beauty;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.lanviren.cloudscan.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchFragment extends Fragment {
    private EditText mSearchText;
    private TextView mDeleteText;
    private TextView mSearch;
    private GridView mSearchHint;
    /**
     * Shared by the adapter, the hint click handler and handleKeysResult; it is changed in place
     * and never reassigned.
     */
    private List<String> mHints = new ArrayList<String>();
    private SearchHintAdapter mAdpater;
    /**
     * The no-argument Handler constructor binds it to the Looper of the thread that constructs the
     * fragment, and every message it handles touches views.
     */
    private SearchHandler mHandler = new SearchHandler();

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.search_fragment, container, false);
        initViews(view);

        // Queued rather than run directly, so the keys request starts after onCreateView returns
        // and the views from initViews exist.
        mHandler.sendEmptyMessage(1);
        return view;
    }

    public void initViews(View view) {
        mDeleteText = (TextView)view.findViewById(R.id.ivDeleteText);
        mSearchText = (EditText)view.findViewById(R.id.etSearch);
        mSearch = (TextView)view.findViewById(R.id.btnSearch);
        mSearchHint = (GridView)view.findViewById(R.id.search_hint);

        mSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard only when an input method is active and some view has focus;
                // a null focus has no window token to pass.
                if (imm != null && imm.isActive()) {
                    View temp = getActivity().getCurrentFocus();
                    if (temp != null) {
                        imm.hideSoftInputFromWindow(temp.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // If the host is not an IFragment, the click only hides the keyboard.
                if (getActivity() instanceof IFragment) {
                    Editable text = mSearchText.getEditableText();
                    // A null Editable is sent as an empty query, so onActionSearch never receives
                    // null from here.
                    if (text != null) {
                        ((IFragment) getActivity()).onActionSearch(text.toString());
                    } else {
                        ((IFragment) getActivity()).onActionSearch("");
                    }
                }
            }
        });

        mDeleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchText.setText("");
            }
        });

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text; clearing through it fires this
                // watcher and hides the button again.
                if(s.length() == 0) {
                    mDeleteText.setVisibility(View.GONE);
                } else {
                    mDeleteText.setVisibility(View.VISIBLE);
                }
            }
        });

        mSearchHint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes mHints directly; the text is applied through the handler as
                // message 0, not here.
                String hinttxt = mHints.get(position);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = hinttxt;
                mHandler.sendMessage(msg);
            }
        });

        // The adapter is attached before the defaults are added, hence the notifyDataSetChanged
        // after filling mHints.
        mAdpater = new SearchHintAdapter(getActivity());
        mSearchHint.setAdapter(mAdpater);
        // Defaults shown until the server's keys arrive; handleKeysResult discards all of them.
        mHints.add("学生");
        mHints.add("平面模特");
        mHints.add("车模");
        mHints.add("三围");
        mHints.add("舞蹈");
        mHints.add("文艺");
        mHints.add("演员");
        mHints.add("北京");
        mAdpater.notifyDataSetChanged();
    }

    /**
     * Runs on the main thread from KeysTask. A null result or any other ret leaves the current
     * hints untouched, and a missing keys field throws into the catch, which also leaves them
     * untouched.
     */
    private void handleKeysResult(JSONObject result) {
        try {
            if (result != null && result.has("ret") && "10000".equals(result.get("ret"))) {
                String keys = result.getString("keys");
                // Example: "a,b,c" gives three hints. split drops trailing empty strings, so
                // "a,b," gives two, while "a,,b" keeps an empty middle hint.
                String [] keyarray = keys.split(",");
                List<String> retKeys = new ArrayList<String>();
                for (int index = 0; index < keyarray.length ; index++) {
                    retKeys.add(keyarray[index]);
                }

                // Clear then addAll on the same list, so the adapter shows the new keys after the
                // notify.
                mHints.clear();
                mHints.addAll(retKeys);
                mAdpater.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class KeysTask extends AsyncTask<JSONObject, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(JSONObject... params) {
            // Network call on the worker thread; the JSON body is the single parameter built in
            // SearchHandler.
            return WebService.Post(WebService.KEYS_URL, params[0]);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            handleKeysResult(result);
        }
    }

    private class SearchHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 0:
                        // Appends the hint after a space unless the text already contains it as a
                        // substring. Example: text "red" and hint "blue" become "red blue", an
                        // empty field becomes " blue", and hint "car" is skipped when the text is
                        // "carpet".
                        String hinttxt = (String)msg.obj;
                        String search = mSearchText.getEditableText().toString();
                        if(!search.contains(hinttxt)) {
                            search = search + " " + hinttxt;
                            mSearchText.setText(search);
                        }
                        break;
                    case 1:
                        JSONObject obj = new JSONObject();
                        // The keys request carries only a uid of a single space.
                        obj.put("uid", " ");
                        new KeysTask().execute(obj);

                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class SearchHintAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        /**
         * Inflater taken from the context passed in, which is the hosting activity.
         */
        public SearchHintAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mHints.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // ViewHolder keeps the TextView on the row's tag so that recycled rows skip
            // findViewById.
            ViewHolder holder;
            if(convertView == null) {
                // With a null parent, the item root's layout attributes are not turned into layout
                // params here.
                convertView = mInflater.inflate(R.layout.seachhint_item, null);
                holder = new ViewHolder();
                holder.hint = (TextView) convertView.findViewById(R.id.hint_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.hint.setText(mHints.get(position));
            return convertView;
        }
    }

    private class ViewHolder {
        TextView hint;
    }
}
