package net.garnetix.ui.custom;

import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Класс для работы с бесконечным скроллом
 */
public abstract class Paging extends RecyclerView.OnScrollListener {

    private static final int DEFAULT_LIMIT = 40;

    /**
     * Лимит запрашиваемых записей
     */
    private int limit = DEFAULT_LIMIT;
    
    /**
     * Флаг загрузки данных
     */
    private boolean loading = false;
    
    /**
     * Флаг того, что данных больше нет
     */
    private boolean loadFinished;
    
    /**
     * Позиция, с которой следует загружать данные
     */
    private int offset = 0;

    /**
     * Менеджер лейаутов recycler view
     */
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Обновление состояния
     *
     * @param itemCount Количество полученных элементов
     */
    public void updateState(int itemCount) {
        // The offset moves forward by the full limit even when fewer items arrive. For example,
        // with limit 40, three pages give offset 120.
        offset += limit;
        // A short page (fewer than limit items) is taken as the last one, so no more loads happen
        // until reset.
        if (itemCount < limit) {
            loadFinished = true;
        }
        // The loading flag must be cleared here, otherwise onScrolled never requests the next
        // page.
        loading = false;
    }

    public void bindRecyclerView(RecyclerView recyclerView) {
        layoutManager = recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(Paging.this);
        // The first page is requested only on a fresh state. Binding again after loading does not
        // trigger a duplicate request.
        if (!loading && !loadFinished && offset == 0) {
            loading = true;
            onLoadMore(limit, offset);
        }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        //Проверяем не находятся ли показываемые элементы списка последними
        int lastVisibleItemPosition = findLastVisiblePosition();
        // A load starts once the last visible position comes within 6 of the offset. For example,
        // with offset 40 this happens at position 34 or later.
        if (lastVisibleItemPosition >= (offset - 6)) {
            //если показываемые элементы списка (с определенным запасом) последние,
            //проверяем можно ли загрузить следующую порцию элементов списка
            if (!loadFinished && !loading) {
                //если список не пустой (иначе скроллинга не будет)
                //и можно загружать, загружаем
                loading = true;
                onLoadMore(limit, offset);
            }
        }
    }

    /**
     * Returns 0 for layout managers of other types, and 0 also when the list is empty.
     */
    private int findLastVisiblePosition() {
        int position = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions =
                    ((StaggeredGridLayoutManager) layoutManager)
                            .findLastVisibleItemPositions(null);
            position = getLastVisibleItem(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            position = ((GridLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            position = ((LinearLayoutManager) layoutManager)
                    .findLastVisibleItemPosition();
        }
        return position;
    }

    /**
     * For a staggered grid, each span reports its own last position, and the largest of them is
     * used.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];

            }
        }
        return maxSize;
    }

    /**
     * Сброс состояния
     */
    public void reset() {
        // Call this before reloading from the start; bindRecyclerView only auto-loads when offset
        // is 0.
        offset = 0;
        loadFinished = false;
        loading = false;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * Метод загрузки данных в рецайклер
     *
     * @param limit  Лимит запрашиваемых запией
     * @param offset Сдвиг для запроса следующей порции записей
     */
    public abstract void onLoadMore(final int limit, final int offset);


    /**
     * Unlike bindRecyclerView, this ignores loadFinished and any load already in progress.
     */
    public void load() {
        loading = true;
        onLoadMore(limit, offset);
    }
}
