/*
 * Shows a one-button alert telling whether device registration succeeded, choosing the message
 * from a boolean kept in the fragment arguments. Either button tap starts AllInOneActivity through
 * createIntent. setFlag must run before the dialog is created, because onCreateDialog reads the
 * flag only then.
 */
package com.pelvaro.work.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;

public class AADDeviceRegisterDialogue extends AppCompatDialogFragment {

  private static final Logger m_logger = Logger.getLogger(AADDeviceRegisterDialogue.class.getSimpleName());

  private AlertDialog.Builder builder;
  private final Class<?> aClass;

  // The system re-creates a restored fragment through this constructor, so the activity is the one
  // it is attached to and the flag travels in the arguments.
  public AADDeviceRegisterDialogue() {
    this.aClass = AllInOneActivity.class;
  }

  /**
   * Replaces any earlier arguments bundle, so the last call wins; call it before showing the
   * fragment.
   */
  public void setFlag(boolean success) {
    Bundle arguments = new Bundle();
    arguments.putBoolean("success", success);
    setArguments(arguments);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    m_logger.d("onCreateDialog");
    this.builder = new AlertDialog.Builder(requireActivity());

    // A missing bundle or key reads as false, so the failure message is shown by default.
    if (getArguments() != null && getArguments().getBoolean("success")) {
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
                // Both outcomes navigate identically; only the message differs.
                startActivity(createIntent());
            });
    }

    return this.builder.create();
  }
  
  Intent createIntent(){
    Intent intent = new Intent(requireActivity(), aClass);
    // Together with CLEAR_TOP, an existing instance in the task is reused via onNewIntent and the
    // activities above it are finished, rather than a new copy being stacked.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }
}
