package game.kemco.sendmail;

public final class R
{
	private R()
	{
	}

	public static final class string
	{
		private string()
		{
		}

		public static int sm_button_cancel = 2131689614;
		public static int sm_button_faq = 2131689615;
		public static int sm_button_inquiry = 2131689616;
		public static int sm_dialog_body = 2131689617;
		public static int sm_dialog_title = 2131689618;
		public static int sm_faq_url = 2131689619;
		public static int sm_mail_body = 2131689620;
		public static int sm_version = 2131689621;
	}
}
