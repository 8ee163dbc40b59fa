package de.galvodor.trainer.cordova;

public final class R {


    private R() {
    }

    public static final class string {

        public static final int activity_name = 2131689502;

        public static final int app_name = 2131689503;

        public static final int launcher_name = 2131689606;


        private string() {
        }

    }

    public static final class xml {
        public static final int config = 2131886080;

        private xml() {

        }
    }

}
