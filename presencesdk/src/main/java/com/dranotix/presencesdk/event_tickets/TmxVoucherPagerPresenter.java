/*
 * Passes the model's vouchers to the view. start() shows them from the first page, and
 * swapVouchers rebuilds the list from new tickets and shows it at the given position.
 */
package com.dranotix.presencesdk.event_tickets;

import androidx.annotation.NonNull;

import com.dranotix.presencesdk.base.BasePresenter;

import java.util.List;

final class TmxVoucherPagerPresenter extends BasePresenter<TmxVoucherPagerContract.View> implements TmxVoucherPagerContract.Presenter {
	private TmxVoucherModel model;

	TmxVoucherPagerPresenter(@NonNull TmxVoucherModel model) {
		this.model = model;
	}

	@Override
	public void start() {
		// Always opens at position 0; only swapVouchers can pick another page.
		getView().displayVouchers(model.getVouchers(), 0);
	}

	@Override
	public void swapVouchers(@NonNull List<TmxEventTicketsResponseBody.EventTicket> ticketList, int position) {
		model.createVouchers(ticketList);
		getView().displayVouchers(model.getVouchers(), position);
	}
}
