package game.kemco.newsview;

public final class R
{
	private R()
	{
	}

	public static final class drawable
	{
		private drawable()
		{
		}

		public static int close_tab = 2131230808;
		public static int kemcobanner = 2131230814;
		public static int kemcobanner_en = 2131230815;
		public static int news_icon_01_1 = 2131230816;
		public static int news_icon_01_2 = 2131230817;
		public static int news_icon_01_3 = 2131230818;
		public static int news_icon_01_4 = 2131230819;
		public static int news_icon_01_5 = 2131230820;
		public static int news_icon_01_6 = 2131230821;
		public static int news_icon_01_7 = 2131230822;
		public static int news_icon_01_8 = 2131230823;
		public static int news_icon_01_9 = 2131230824;
	}

	public static final class string
	{
		private string()
		{
		}

		public static int app_name = 2131689500;
		public static int nv_version = 2131689612;
	}
}
