/*
 * Supplies onboarding pages to a ViewPager from a fixed list of cards built in the constructor.
 * Each card has a header image, a title, zero or more body texts, optional header hotspots and
 * optional list items, each with a text, icons and its own hotspots. getView inflates a new page
 * for a position and fills it from that card. It routes the page's scroll snap events to its
 * header image view and registers each list item's hotspots under a snap index. The inherited
 * instantiateItem attaches the returned page to the pager.
 */
package com.galrebex.manual.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.galrebex.manual.R;
import com.galrebex.manual.model.OnboardingCard;
import com.galrebex.manual.model.OnboardingCardHotspot;
import com.galrebex.manual.model.OnboardingCardListItem;
import com.galrebex.manual.widget.OnboardingCardHeaderImageView;
import com.galrebex.manual.widget.OnboardingScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OnboardingCardPagerAdapter extends ViewPagerAdapter {

    private Activity mActivity;
    private List<OnboardingCard> mOnboardingCards;

    public OnboardingCardPagerAdapter(Activity activity) {
        mActivity = activity;
        // The card list is complete once the constructor returns, so getCount and getView can be
        // used from then on.
        initOnboardingCards();
    }

    private void initOnboardingCards() {
        // List order is page order: position 0 is onboardingCard1 and position 3 is
        // onboardingCard5, four pages in all.
        mOnboardingCards = new ArrayList<>();

        OnboardingCard onboardingCard1 = new OnboardingCard();
        onboardingCard1.setImageResId(R.drawable.onboarding_header_image_1);
        onboardingCard1.setTitleResId(R.string.onboarding_card_1_title);
        // singletonList and asList both return fixed-size lists, so the card gets text lists that
        // cannot grow.
        onboardingCard1.setTextResIds(
                Collections.singletonList(R.string.onboarding_card_1_text_1)
        );
        mOnboardingCards.add(onboardingCard1);

        OnboardingCard onboardingCard2 = new OnboardingCard();
        onboardingCard2.setImageResId(R.drawable.onboarding_header_image_2);
        onboardingCard2.setTitleResId(R.string.onboarding_card_2_title);
        onboardingCard2.setTextResIds(
                Arrays.asList(
                        R.string.onboarding_card_2_text_1,
                        R.string.onboarding_card_2_text_2,
                        R.string.onboarding_card_2_text_3,
                        R.string.onboarding_card_2_text_4,
                        R.string.onboarding_card_2_text_5,
                        R.string.onboarding_card_2_text_6
                )
        );
        // Of the four cards, only this one calls setHotspots; card 3 attaches its hotspots to its
        // list items instead.
        onboardingCard2.setHotspots(Collections.singletonList(
                new OnboardingCardHotspot(0.4895f, 0.365f)
        ));
        mOnboardingCards.add(onboardingCard2);

        OnboardingCard onboardingCard3 = new OnboardingCard();
        onboardingCard3.setImageResId(R.drawable.onboarding_header_image_3);
        onboardingCard3.setTitleResId(R.string.onboarding_card_3_title);
        onboardingCard3.setTextResIds(
                Collections.singletonList(R.string.onboarding_card_3_text_1)
        );
        // For every list item of card 3, the number of icons equals the number of hotspots: two,
        // one, one, one and two.
        List<OnboardingCardListItem> onboardingCardListItemList = new ArrayList<>();
        OnboardingCardListItem onboardingCardListItem = new OnboardingCardListItem();
        onboardingCardListItem.setTextResId(R.string.onboarding_card_3_list_item_1);
        onboardingCardListItem.setIconResIds(
                Arrays.asList(
                        R.drawable.ic_arrow_left,
                        R.drawable.ic_arrow_right
                )
        );
        onboardingCardListItem.setHotspots(Arrays.asList(
                new OnboardingCardHotspot(0.2305f, 0.509f),
                new OnboardingCardHotspot(0.318f, 0.478f)
        ));
        onboardingCardListItemList.add(onboardingCardListItem);

        // A new item object is created rather than reused, because the list already holds the
        // previous one.
        onboardingCardListItem = new OnboardingCardListItem();
        onboardingCardListItem.setTextResId(R.string.onboarding_card_3_list_item_2);
        onboardingCardListItem.setIconResIds(
                Collections.singletonList(
                        R.drawable.ic_speed
                )
        );
        onboardingCardListItem.setHotspots(Collections.singletonList(
                new OnboardingCardHotspot(0.275f, 0.496f)
        ));
        onboardingCardListItemList.add(onboardingCardListItem);

        onboardingCardListItem = new OnboardingCardListItem();
        onboardingCardListItem.setTextResId(R.string.onboarding_card_3_list_item_3);
        onboardingCardListItem.setIconResIds(
                Collections.singletonList(
                        R.drawable.ic_plus
                )
        );
        onboardingCardListItem.setHotspots(Collections.singletonList(
                new OnboardingCardHotspot(0.2614f, 0.4105f)
        ));
        onboardingCardListItemList.add(onboardingCardListItem);

        onboardingCardListItem = new OnboardingCardListItem();
        onboardingCardListItem.setTextResId(R.string.onboarding_card_3_list_item_4);
        onboardingCardListItem.setIconResIds(
                Collections.singletonList(
                        R.drawable.ic_dash
                )
        );
        onboardingCardListItem.setHotspots(Collections.singletonList(
                new OnboardingCardHotspot(0.281f, 0.5758f)
        ));
        onboardingCardListItemList.add(onboardingCardListItem);

        onboardingCardListItem = new OnboardingCardListItem();
        onboardingCardListItem.setTextResId(R.string.onboarding_card_3_list_item_5);
        onboardingCardListItem.setIconResIds(
                Arrays.asList(
                        R.drawable.ic_less,
                        R.drawable.ic_more
                )
        );
        onboardingCardListItem.setHotspots(Arrays.asList(
                new OnboardingCardHotspot(0.3375f, 0.331f),
                new OnboardingCardHotspot(0.3645f, 0.57f)
        ));
        onboardingCardListItemList.add(onboardingCardListItem);

        // Five list items, so getView registers snap indexes 1 through 5 for this card.
        onboardingCard3.setListItems(onboardingCardListItemList);
        mOnboardingCards.add(onboardingCard3);

        OnboardingCard onboardingCard5 = new OnboardingCard();
        onboardingCard5.setImageResId(R.drawable.onboarding_header_image_5);
        onboardingCard5.setTitleResId(R.string.onboarding_card_5_title);
        onboardingCard5.setTextResIds(
                Arrays.asList(
                        R.string.onboarding_card_5_text_1,
                        R.string.onboarding_card_5_text_2,
                        R.string.onboarding_card_5_text_3
                )
        );
        mOnboardingCards.add(onboardingCard5);
    }

    @Override
    public int getCount() {
        return mOnboardingCards.size();
    }

    @Override
    public View getView(int position, ViewPager container) {
        // The pager serves only as the parent for layout params. Attaching is left to
        // ViewPagerAdapter.instantiateItem, whose addView would throw if the view already had a
        // parent.
        View v = mActivity.getLayoutInflater().inflate(R.layout.viewpager_onboarding_card, container, false);
        OnboardingCard card = mOnboardingCards.get(position);
        OnboardingCardHeaderImageView headerImageView = v.findViewById(R.id.onboarding_card_header_image_view);
        OnboardingScrollView scrollView = v.findViewById(R.id.onboarding_scroll_view);
        // Snap events from this page's scroll view go to the header image view of the same page.
        scrollView.setOnboardingScrollViewSnapListener(headerImageView.getOnboardingScrollViewSnapListener());
        TextView titleTextView = v.findViewById(R.id.title_text_view);
        LinearLayout textsContainerLayout = v.findViewById(R.id.texts_container_layout);
        LinearLayout listItemsContainerLayout = v.findViewById(R.id.list_items_container_layout);
        headerImageView.setInitialHotspots(card.getHotspots());
        headerImageView.setHeaderImageViewImageResource(card.getImageResId());
        titleTextView.setText(card.getTitleResId());
        // A card without texts hides the container instead of leaving an empty gap.
        if (card.getTextResIds().size() > 0) {
            // Clearing first leaves exactly one TextView per text res id in the container, in list
            // order; card 2 gets six.
            textsContainerLayout.removeAllViews();
            textsContainerLayout.setVisibility(View.VISIBLE);
            for (int textResId : card.getTextResIds()) {
                TextView onboardingCardTextView = (TextView) mActivity.getLayoutInflater().inflate(R.layout.viewpager_onboarding_card_text, textsContainerLayout, false);
                onboardingCardTextView.setText(textResId);
                textsContainerLayout.addView(onboardingCardTextView);
            }
        } else {
            textsContainerLayout.setVisibility(View.GONE);
        }
        if (card.getListItems().size() > 0) {
            listItemsContainerLayout.removeAllViews();
            listItemsContainerLayout.setVisibility(View.VISIBLE);
            int listItemsCount = card.getListItems().size();
            for (int i = 0; i < listItemsCount; i++) {
                // Item i gets snap index i + 1. On card 3 the first item, with the two arrow
                // icons, is index 1, and the last, with the less and more icons, is index 5.
                OnboardingCardListItem onboardingCardListItem = card.getListItems().get(i);
                // Snap index 0 is the card header, list items start at 1
                headerImageView.setListItemHotspotsForSnapIndex(i + 1, onboardingCardListItem.getHotspots());
                LinearLayout onboardingCardListItemLayout = (LinearLayout) mActivity.getLayoutInflater().inflate(R.layout.viewpager_onboarding_card_list_item, listItemsContainerLayout, false);
                LinearLayout onboardingCardIconsContainerLayout = onboardingCardListItemLayout.findViewById(R.id.icon_container_layout);
                // One ImageView per icon res id, added in list order beside the item's text.
                for (int iconResId : onboardingCardListItem.getIconResIds()) {
                    ImageView onboardingCardIconImageView = (ImageView) mActivity.getLayoutInflater().inflate(R.layout.viewpager_onboarding_card_icon, onboardingCardIconsContainerLayout, false);
                    onboardingCardIconImageView.setImageResource(iconResId);
                    onboardingCardIconsContainerLayout.addView(onboardingCardIconImageView);
                }
                TextView onboardingCardItemBodyTextView = onboardingCardListItemLayout.findViewById(R.id.body_text_view);
                onboardingCardItemBodyTextView.setText(onboardingCardListItem.getTextResId());
                listItemsContainerLayout.addView(onboardingCardListItemLayout);
            }
        } else {
            listItemsContainerLayout.setVisibility(View.GONE);
        }
        // The page is returned unattached; ViewPagerAdapter.instantiateItem adds it to the pager.
        return v;
    }
}
