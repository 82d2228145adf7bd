/*
 * Countdown that publishes whole remaining seconds to the ticket view model.
 */
package com.telvotec.enrollment;

import android.os.CountDownTimer;

public final class SecondsCountdownTimer extends CountDownTimer {

    public final TicketViewModel ticketViewModel;

    public SecondsCountdownTimer(TicketViewModel ticketViewModel, long totalTimeInMillis) {
        // Ticks every 100 ms, so the posted second changes close to each real second boundary.
        super(totalTimeInMillis, 100);
        this.ticketViewModel = ticketViewModel;
    }
    @Override
    public void onTick(long millisUntilFinished) {
        // Rounds up, so 2350 ms shows 3 and 1 ms shows 1; only onFinish posts 0.
        int time = (int) Math.ceil(millisUntilFinished / 1000f);
        ticketViewModel.countdownSeconds.postValue(time);
    }
    @Override
    public void onFinish() {
        ticketViewModel.countdownSeconds.postValue(0);
    }
}
