/*
 * Shows an account name and a details line in a settings row, using a custom row layout. Both
 * start from XML attributes, and each setter calls notifyChanged only when the value really
 * differs, which makes the row rebind so that onBindView copies the new text into its two views.
 */
package com.melvarex.games.minhato.android;

import com.melvarex.games.minhato.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;


public class AccountPreference extends Preference {
	private String account;
	private String details;
	
	public AccountPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AccountPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.account_preference);
		
		TypedArray attributes = context.obtainStyledAttributes(
				attrs, R.styleable.AccountPreference, defStyle, 0);
		account = attributes.getString(R.styleable.AccountPreference_account);
		details = attributes.getString(R.styleable.AccountPreference_details);
		// The styled attribute array has to be recycled once both strings are read.
		attributes.recycle();
	}
	
	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		// Null-aware inequality: null against null, or two equal strings, cause no rebind.
		if (account == null && this.account != null
				|| account != null && !account.equals(this.account)) {
			this.account = account;
			notifyChanged();
		}
	}

	public void setDetails(String details) {
		if (details == null && this.details != null
				|| details != null && !details.equals(this.details)) {
			this.details = details;
			notifyChanged();
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView accountView = (TextView)view.findViewById(R.id.account);
		// A null value leaves the view's existing text as it is rather than clearing it.
		if (accountView != null && account != null) {
			accountView.setText(account);
		}

		TextView detailsView = (TextView)view.findViewById(R.id.details);
		if (detailsView != null && details != null) {
			detailsView.setText(details);
		}
	}
}
