package com.pelvaro.work.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;

public class AADDeviceRegisterDialogue extends AppCompatDialogFragment {

  private static final Logger m_logger = Logger.getLogger(AADDeviceRegisterDialogue.class.getSimpleName());

  private final AlertDialog.Builder builder;
  private final Activity activity;
  private boolean success;
  private final Class<?> aClass;

  public AADDeviceRegisterDialogue(Activity activity) {
    this.activity = activity;
    this.aClass = AllInOneActivity.class;
    this.builder = new AlertDialog.Builder(activity);
  }

  public void setFlag(boolean success) {
    this.success = success;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    m_logger.d("onCreateDialog");

    if (success) {
        this.builder
            .setTitle(R.string.aad_registration_title)
            .setMessage(R.string.aad_registration_success)
            .setPositiveButton("ok", (dialogInterface, i) -> {
                m_logger.d("success");
                startActivity(createIntent());
            });
    } else {
        this.builder
            .setTitle(R.string.aad_registration_title)
            .setMessage(R.string.aad_registration_failure)
            .setPositiveButton("ok", (dialogInterface, i) -> {
                m_logger.d("fail");
                startActivity(createIntent());
            });
    }

    return this.builder.create();
  }
  
  Intent createIntent(){
    Intent intent = new Intent(activity, aClass);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }
}
