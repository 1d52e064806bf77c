package com.pelvaro.mdx.agent;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static final int mamdownloadprogressbar = 2131362243;
    public static final int tablet_cr_home_rootview = 2131362494;
  }

  public static final class layout {
    private layout() {}

    public static final int mam_logon = 2131558524;
    public static final int mamdownloaddialog = 2131558525;
  }

  public static final class string {
    private string() {}

    public static final int app_uninstall_failed = 2131886229;
    public static final int mam_install_cancelled = 2131886672;
    public static final int mam_install_failed = 2131886673;
    public static final int mam_install_success = 2131886674;
    public static final int mam_logon_required_message = 2131886675;
    public static final int mam_logon_required_summary = 2131886676;
    public static final int mam_logon_required_ticker = 2131886677;
    public static final int mam_logon_required_title = 2131886678;
    public static final int mam_strOK = 2131886680;
    public static final int mam_strdownload = 2131886681;
    public static final int mam_upgrade_required_message = 2131886682;
    public static final int mam_upgrade_required_summary = 2131886683;
    public static final int mam_upgrade_required_ticker = 2131886684;
    public static final int mam_upgrade_required_title = 2131886685;
  }
}
