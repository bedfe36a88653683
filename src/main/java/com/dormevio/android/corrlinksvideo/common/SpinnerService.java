package com.dormevio.android.corrlinksvideo.common;

import android.content.Context;
import android.widget.Spinner;

import com.dormevio.android.corrlinksvideo.R;
import com.dormevio.android.corrlinksvideo.client.IdentityIssuedBy;
import com.dormevio.android.corrlinksvideo.client.IdentityIssuerType;
import com.dormevio.android.corrlinksvideo.client.IdentityType;
import com.dormevio.android.corrlinksvideo.displayadapter.IdentityTypeListViewDisplayAdapter;
import com.dormevio.android.corrlinksvideo.displayadapter.IssuedByListViewDisplayAdapter;
import com.dormevio.android.corrlinksvideo.displayadapter.IssuerTypeListViewDisplayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpinnerService {
	private static SpinnerService instance;

	public static  SpinnerService getInstance(Context context) {
		if (SpinnerService.instance == null){
			SpinnerService.instance = new SpinnerService(context);
		}
		return SpinnerService.instance;
	}

	private final Context context;

	private SpinnerService(Context context){
		this.context = context;
	}

	public void fillIdentityIssuerTypeSpinner(Spinner spinner, List<IdentityIssuerType> identityIssuerTypes) {
		if(identityIssuerTypes != null && !identityIssuerTypes.isEmpty() && identityIssuerTypes.get(0) != null && !identityIssuerTypes.get(0).key.equals("") && !identityIssuerTypes.get(0).name.equals("")){
			identityIssuerTypes.add(0, new IdentityIssuerType(0, this.context.getResources().getString(R.string.Identity_IdentityIssuerTypePlaceholder)));
		}

		IssuerTypeListViewDisplayAdapter adapter = new IssuerTypeListViewDisplayAdapter(this.context, R.layout.simple_texview_right, identityIssuerTypes);
		spinner.setAdapter(adapter);
	}

	public void fillIdentityIssuedBySpinner(Spinner spinner, List<IdentityIssuedBy> identityIssuedByList) {
		if (identityIssuedByList == null || identityIssuedByList.isEmpty() || identityIssuedByList.get(0) == null){
			identityIssuedByList = new ArrayList<>();
			identityIssuedByList.add(new IdentityIssuedBy(0, this.context.getResources().getString(R.string.Identity_IdentityIssuedByPlaceholderWithoutIssuerType)));
		}else{
			if(!identityIssuedByList.get(0).name.equals(this.context.getResources().getString(R.string.Identity_IdentityIssuedByPlaceholder)) ){
				identityIssuedByList.add(0, new IdentityIssuedBy(0, this.context.getResources().getString(R.string.Identity_IdentityIssuedByPlaceholder)));
			}
		}

		IssuedByListViewDisplayAdapter adapter = new IssuedByListViewDisplayAdapter(context, R.layout.simple_texview_right, identityIssuedByList);
		spinner.setAdapter(adapter);
	}

	public  void fillIdentityTypeSpinner(Spinner spinner, List<IdentityType> identityTypes){
		if (identityTypes == null || identityTypes.isEmpty() || identityTypes.get(0) == null){
			identityTypes = new ArrayList<>();
			identityTypes.add(new IdentityType(0, this.context.getResources().getString(R.string.Identity_IdentityTypePlaceholderWithoutIssuerType)));
		}else{
			if(!identityTypes.get(0).name.equals(this.context.getResources().getString(R.string.Identity_IdentityTypePlaceholder)) ){
				identityTypes.add(0, new IdentityType(0, this.context.getResources().getString(R.string.Identity_IdentityTypePlaceholder)));
			}
		}

		IdentityTypeListViewDisplayAdapter adapter = new IdentityTypeListViewDisplayAdapter(context, R.layout.simple_texview_right, identityTypes);
		spinner.setAdapter(adapter);
	}

	public int getIdentityIssuedBySpinnerIndex(Spinner spinner, int key) {
		if(key > 0) {
			for (int i = 0; i < spinner.getCount(); i++) {
				IdentityIssuedBy item = (IdentityIssuedBy) spinner.getItemAtPosition(i);
				if(item != null && item.key != null){
					if (item.key == key) {
						return i;
					}
				}
			}
		}
		return 0;
	}

	public int getIdentityTypeSpinnerIndex(Spinner spinner, int key) {
		if(key > 0) {
			for (int i = 0; i < spinner.getCount(); i++) {
				IdentityType item = (IdentityType) spinner.getItemAtPosition(i);
				if(item != null && item.key != null){
					if (item.key == key) {
						return i;
					}
				}
			}
		}
		return 0;
	}
} // class SpinnerService
