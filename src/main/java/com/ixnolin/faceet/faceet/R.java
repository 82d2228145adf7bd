package com.ixnolin.faceet.faceet;

public final class R {

    public static final class navigation {
        public static final int authentication_navigation_graph = 0x7f0f0000;
    }

    public static final class id {
        public static final int VideoRecorderFragment = 0x7f0a0012;
        public static final int AuthenticationAnalyzerFragment = 0x7f0a0001;
        public static final int SuccessResultFragment = 0x7f0a000f;
        public static final int FailureResultFragment = 0x7f0a0006;

        public static final int faceet_navigation_graph = 0x7f0a0120;

        public static final int userGuideFragment = 0x7f0a02db;

        public static final int action_authenticationFailureResultFragment_to_VideoRecorderFragment = 0x7f0a0045;
        public static final int action_authenticationAnalyzerFragment_to_failureResultFragment = 0x7f0a0043;
        public static final int action_authenticationAnalyzerFragment_to_successResultFragment = 0x7f0a0044;
        public static final int action_userGuideFragment_to_VideoRecorderFragment = 0x7f0a0060;
        public static final int action_VideoRecorderFragment_to_authenticationAnalyzerFragment = 0x7f0a0042;
    }
}
