package game.kemco.eula;

public final class R
{
	private R()
	{
	}

	public static final class id
	{
		private id()
		{
		}

		public static int consent_webview = 2131296327;
		public static int dialog_consent_reset = 2131296335;
		public static int dialog_pp_close = 2131296336;
		public static int dialog_text_pp = 2131296337;
		public static int eula_bt_close = 2131296341;
		public static int eula_webview = 2131296342;
		public static int progressBarLayout = 2131296382;
	}

	public static final class layout
	{
		private layout()
		{
		}

		public static int consent_activity = 2131492893;
		public static int eula_activity = 2131492895;
		public static int prybacy_dialog = 2131492910;
	}

	public static final class string
	{
		private string()
		{
		}

		public static int consent_reset_form_message = 2131689502;
		public static int dialog_text_pp = 2131689503;
		public static int dialog_text_reset = 2131689504;
		public static int err_not_access = 2131689505;
		public static int err_not_access_title = 2131689506;
		public static int eula2_no = 2131689507;
		public static int eula2_yes = 2131689508;
		public static int eula_end_button = 2131689509;
		public static int kemcoeula_version = 2131689610;
		public static int toast_mes_backkey = 2131689625;
	}
}
